/*
 * Shows route search history as rows of origin and destination text, one row per
 * GoogleDirectionsOption. getView fits each title to mViewTitleWidth, between the map title size
 * and the minimum text size, both read from dimension resources. The scroll callbacks store the
 * visible range and the scroll state. setScrollState holds back a data-change refresh flagged
 * during scrolling until the list next goes idle.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * 地図検索履歴リスト用アダプタ
 */
public class ContentsRouteHistoryListAdapter extends ArrayAdapter<GoogleDirectionsOption> {

    protected LayoutInflater mInflater;
    protected Context mContext;
    protected AppEnvironment mEnv = null;

    /**
     * Pixel width given to text fitting, which stays 0 until setViewTitleWidth is called.
     */
    protected int mViewTitleWidth;

    int mVisibleTopPosition;
    /**
     * Exclusive end of the visible range: top 5 with 4 visible items gives 9, covering positions 5
     * to 8.
     */
    int mVisibleBottomPosition;
    int mScrollState;
    /**
     * Marks a pending refresh, which setScrollState drops while the list is idle and consumes on
     * the move to idle.
     */
    boolean isNeedNotifyDataChanged;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param env AppEnvironment情報
     * @param objects GoogleDirectionApiのクエリ格納クラス配列
     */
    public ContentsRouteHistoryListAdapter(Context context,AppEnvironment env,List<GoogleDirectionsOption> objects) {
        super(context, 0, objects);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEnv = env;
        mViewTitleWidth = 0;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (null == convertView) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_contents_route_history_cell, null);
            holder.txtOrigin = (TextView) convertView.findViewById(R.id.contentsRouteHistoryOrigin);
            holder.txtDest = (TextView) convertView.findViewById(R.id.contentsRouteHistoryDestination);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GoogleDirectionsOption item = getItem(position);
        String strTitle;

        // Both titles go through the same fitting call with the same width and size range, so
        // origin and destination each shrink on their own to fit.
        strTitle = item.getOriginTitle();

        // 出発地テキスト設定
        TextViewUtil.setTextToTextViewWithResize(holder.txtOrigin,
                                                 strTitle,
                                                 mViewTitleWidth,
                                     mContext.getResources().getDimension(R.dimen.contents_map_title_text_size),
                                                 mContext.getResources().getDimension(R.dimen.contents_text_min_size));

        // 目的地テキスト設定
        strTitle = item.getDestinationTitle();
        TextViewUtil.setTextToTextViewWithResize(holder.txtDest,
                                                 strTitle,
                                      mViewTitleWidth,
                                     mContext.getResources().getDimension(R.dimen.contents_map_title_text_size),
                                                 mContext.getResources().getDimension(R.dimen.contents_text_min_size));
        return convertView;
    }
    /**
     * テキスト部ウィンド幅(px)設定
     * @param width　ウィンドの横幅
     */
    public void setViewTitleWidth(int width){
        mViewTitleWidth = width;
        LogEx.d("setViewTitleWidth:" + width);
    }
    /**
     * ビューに表示されるアイテムの位置通知
     * @param visibleTopPosition リストビューの表示されている先頭のインデックス
     * @param visibleItemPositionCount リストビューに表示されているアイテムの数
     */
    public void setPosition(int visibleTopPosition,int visibleItemPositionCount){
        mVisibleTopPosition = visibleTopPosition;
        mVisibleBottomPosition = visibleTopPosition + visibleItemPositionCount;
    }
    /**
     * スクロール時の変更通知
     * @param scrollState スクロールの状態を示す値
     */
    public void setScrollState(int scrollState){
        // A flag raised while the list was already idle is dropped here rather than carried into
        // the next scroll.
        if(AbsListView.OnScrollListener.SCROLL_STATE_IDLE == mScrollState){
            isNeedNotifyDataChanged = false;
        }
        // Only a change into idle with a pending flag triggers notifyDataSetChanged, so a fling
        // that ends with the flag set refreshes once and clears the flag.
        if(AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState && isNeedNotifyDataChanged){
            notifyDataSetChanged();
            isNeedNotifyDataChanged = false;
        }
        mScrollState = scrollState;
        LogEx.d("ScrollState:" + scrollState);
    }

    class ViewHolder {
        TextView txtOriginTitle;
        TextView txtDestTitel;
        TextView txtOrigin;
        TextView txtDest;
    }
}
