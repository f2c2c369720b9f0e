/*
 * Binds ContentsListPopupData items to one-line popup rows, each made of a FontFitTextView with an
 * optional plural count suffix and a check mark. The setters only store state, and getView reads
 * that state on every bind, so changes appear once the list redraws its rows. The check mark shows
 * for the row that matches the selected name or, failing that, the selected id. The minimum text
 * size is cleared by clear and applied to each row's text view.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData;

public class ContentsListPopupArrayAdapter extends ArrayAdapter<ContentsListPopupData> {
    /**
     * Base size in dp that each bind resets the row text to before fitting.
     */
    private static int DEFAULT_TEXT_SIZE = 12;
    private Context mContext;
    private LayoutInflater mInflater;

    private boolean mCountVisible;
    /**
     * Stays -1 until setMinTextSize is called and is reset to -1 by clear, and it is passed to
     * setMinTextSizeDp on every bind.
     */
    private int mMinTextSize;

    private String mSelectedItemId;
    private boolean mIsShowCheck;
    private String mSelectedItemName;

    /**
     * ï¿½Rï¿½ï¿½ï¿½Xï¿½gï¿½ï¿½ï¿½Nï¿½^
     * @param context	ï¿½Rï¿½ï¿½ï¿½eï¿½Lï¿½Xï¿½g
     * @param objects	ï¿½Aï¿½_ï¿½vï¿½^ï¿½ÄŠOï¿½ï¿½ï¿½ï¿½ó‚¯“ï¿½ï¿½ï¿½Æ‚ï¿½ï¿½ï¿½ContentsListPopupDataï¿½Ì”zï¿½ï¿½
     */
    public ContentsListPopupArrayAdapter(Context context, List<ContentsListPopupData> objects) {
        super(context, 0, objects);
        mCountVisible = false;
        // Check marks are on by default, so rows reserve space for them unless setShowCheck(false)
        // is called.
        mIsShowCheck = true;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mMinTextSize = -1;
    }

    @Override
    public void clear() {
        super.clear();
        mMinTextSize = -1;
    }
    /**
     * ï¿½ï¿½ï¿½ï¿½ï¿½\ï¿½ï¿½ï¿½ï¿½ï¿½Ê”Zï¿½bï¿½g
     * @param isVisible	true:ï¿½ï¿½ï¿½ï¿½ï¿½ï¿½\ï¿½ï¿½ï¿½ï¿½ï¿½é‚± false:ï¿½\ï¿½ï¿½ï¿½ï¿½ï¿½Éï¿½È‚ï¿½ï¿½l
     */
    public void setCountVisible(boolean isVisible) {
        mCountVisible = isVisible;
    }
    /**
     * ï¿½Iï¿½ëpIDï¿½ï¿½ï¿½ï¿½ï¿½ï¿½ï¿½ï¿½Zï¿½bï¿½g
     * @param selectedID ï¿½Iï¿½ëƒ‚ï¿½[ï¿½hï¿½ï¿½ï¿½ï¿½ï¿½fï¿½è‚·ï¿½ï¿½ï¿½ßIDï¿½ï¿½ï¿½ï¿½ï¿½ï¿½
     */
    public void setSelectedItemId( String selectedID) {
        mSelectedItemId = selectedID;
    }

    /**
     * ï¿½Iï¿½ëpItemNameï¿½ï¿½ï¿½ï¿½ï¿½ï¿½ï¿½ï¿½Zï¿½bï¿½g
     * @param selectedItemName ï¿½Iï¿½ëƒ‚ï¿½[ï¿½hï¿½ï¿½ï¿½ï¿½ï¿½fï¿½è‚·ï¿½ï¿½ï¿½ßIItemNameï¿½ï¿½ï¿½ï¿½ï¿½ï¿½
     */
    public void setSelectedItemName( String selectedItemName ) {
        mSelectedItemName = selectedItemName;
    }

    /**
     * ï¿½Iï¿½ëƒ‚ï¿½[ï¿½hï¿½ï¿½ï¿½ï¿½ï¿½Zï¿½bï¿½g
     * @param isSetCheck true;ï¿½Iï¿½ëƒ‚ï¿½[ï¿½h false;ï¿½Iï¿½ë‚µï¿½È‚ï¿½ï¿½ï¿½ï¿½[ï¿½hï¿½B
     */
    public void setShowCheck( boolean isSetCheck ) {
        mIsShowCheck = isSetCheck;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_contentslist_popup_list_cell, null);
            holder.txtName = (FontFitTextView) convertView.findViewById(R.id.contentsListPopupItemTextName);
            holder.txtName.setEllipsize( TextUtils.TruncateAt.END );
            holder.txtName.setHorizontallyScrolling( true );
            holder.txtName.setLines( 1 );
            ViewScaleUtil.getInstance(mContext).alignViewRecursive(holder.txtName);
            // ï¿½`ï¿½Fï¿½bï¿½N
            holder.checkImage = (ImageView) convertView.findViewById(R.id.contentsListPopupItemCheckMark);
            holder.checkImage.setVisibility(getCheckImageVisibility(position));
            ViewScaleUtil.getInstance(mContext).alignViewRecursive(holder.checkImage);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row still holds the check state of the position it showed before, so
            // visibility is recomputed for this position.
            holder.checkImage.setVisibility(getCheckImageVisibility(position));
            convertView.setTag(holder);
        }

        ContentsListPopupData item = getItem(position);
        String strNames;
        // A count of -1 means no count is shown. Otherwise the plural resource is chosen by count
        // and formatted with it, so count 3 appends the quantity string for 3 to the name.
        if(mCountVisible && -1 != item.count){
            strNames = item.name + mContext.getResources().getQuantityString(R.plurals.contents_category_units_of_count, item.count, item.count);
        }else{
            strNames = item.name;
        }
        // The size is reset first because a recycled row keeps whatever text size the previous
        // bind left on it.
        holder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,DEFAULT_TEXT_SIZE);
        holder.txtName.setMinTextSizeDp(mContext, mMinTextSize);
        holder.txtName.setText(strNames);
        ViewScaleUtil.getInstance(mContext).changeFontSize(holder.txtName);
        holder.txtName.requestLayout();
        return convertView;
    }

    /**
     * ï¿½`ï¿½Fï¿½bï¿½Nï¿½}ï¿½[ï¿½Nï¿½ï¿½`ï¿½æ‚·ï¿½é‚©ï¿½ÇIï¿½ï¿½
     * @param position ï¿½Ê’u
     * @return View.VISIBLE ï¿½`ï¿½æ‚·ï¿½ï¿½ View.INVISIBLE ï¿½`ï¿½æ‚·ï¿½ï¿½È‚ï¿½
     */
    private int getCheckImageVisibility(int position) {
        // With checks off the mark is GONE and takes no space, while with checks on a non-matching
        // row gets INVISIBLE, which keeps all names aligned.
        if( mIsShowCheck ){
            // ï¿½ï¿½ï¿½é‚©ï¿½`ï¿½ï¿½ï¿½Ç‚ï¿½
            if( mSelectedItemName != null && mSelectedItemName.equals(getItem(position).name) ) {
                // ItemNameï¿½ï¿½ï¿½ï¿½vï¿½ï¿½ï¿½ï¿½ï¿½ê‡
                return View.VISIBLE;
            }
            // A name match wins first, and the id is only compared when it is non-null and
            // non-empty, so an empty id selects nothing.
            if( mSelectedItemId != null && !mSelectedItemId.equals("")) {
                //ï¿½@ItemIDï¿½ï¿½ï¿½ï¿½vï¿½ï¿½ï¿½ï¿½ï¿½ê‡
                if( mSelectedItemId.equals(getItem(position).itemid)) {
                    return View.VISIBLE;
                }
            }
            return View.INVISIBLE;
        }
        return View.GONE;
    }
    class ViewHolder {
        FontFitTextView txtName;
        ImageView checkImage;
    }

    /**
     * ï¿½eï¿½Lï¿½Xï¿½gï¿½T
     * @param minSize
     */
    public void setMinTextSize(int minSize){
    	mMinTextSize =  minSize;
    }
}
