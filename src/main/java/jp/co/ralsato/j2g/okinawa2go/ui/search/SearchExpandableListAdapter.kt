/*
 * Feeds an expandable list with two levels, where categories[i] is a group and subCategories[i]
 * holds its children, so subCategories needs an entry for every group index. Each group and child
 * call inflates a fresh row and ignores convertView, so no visibility or icon state from an
 * earlier row carries over. Every id is 0 and hasStableIds is false. The first category's
 * forRecommend flag decides how all groups behave: either they show an up or down arrow for their
 * expanded state, or they swallow touches so they cannot be opened or closed.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData

class SearchExpandableListAdapter(val context : Context,
                                  var categories: List<ContentsListPopupData>,
                                  var subCategories: List<List<ContentsListPopupData>>)
    : BaseExpandableListAdapter() {

    override fun getGroup(groupPosition: Int): Any {
        return this.categories[groupPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return 0
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val groupView = inflater.inflate(R.layout.search_activity_parent_cell, parent, false)

        val text = groupView.findViewById(R.id.text_view_category) as TextView
        text.text = this.categories[groupPosition].name.toString()

        // Only categories[0] is checked, so one flag governs every group row; since getGroupCount
        // returns categories.size, any group row means index 0 exists.
        if (!categories[0].forRecommend) {
            if (isExpanded) {
                val image = groupView.findViewById(R.id.image_view_cell_arrow) as ImageView
                image.setImageResource(R.drawable.icon_search_dropdown_up)
            } else {
                val image = groupView.findViewById(R.id.image_view_cell_arrow) as ImageView
                image.setImageResource(R.drawable.icon_search_dropdown_down)
            }
        } else {
            // タッチを消費して開閉させない
            groupView.setOnTouchListener { v, event -> true }
        }

        return groupView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return this.subCategories[groupPosition].size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return this.subCategories[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val newConvertView = inflater.inflate(R.layout.search_activity_child_cell, parent, false)

        val text  = newConvertView.findViewById(R.id.text_view_sub_category) as TextView
        // A non-empty displayName wins; otherwise the raw name is shown.
        if(subCategories[groupPosition][childPosition].displayName.length > 0)
            text.text = subCategories[groupPosition][childPosition].displayName.toString()
        else
            text.text = subCategories[groupPosition][childPosition].name.toString()

        val isNecessaryToShowCount = subCategories[groupPosition][childPosition].isNecessaryToShowCount
        val category_qty = newConvertView.findViewById(R.id.text_view_category_qty) as TextView

        // The count shows as "(n)", for example a count of 5 gives "(5)", only when the item asks
        // for it and n is above zero; otherwise the view is set to GONE so it takes no space.
        if (isNecessaryToShowCount) {
            if (subCategories[groupPosition][childPosition].count > 0) {
                category_qty.text = "(" + subCategories[groupPosition][childPosition].count + ")"
            } else {
                category_qty.visibility = View.GONE
            }
        } else {
            category_qty.visibility = View.GONE
        }

        val image = newConvertView.findViewById(R.id.image_view_cell_check) as ImageView
        image.setImageResource(R.drawable.icon_list_checked)
        // INVISIBLE rather than GONE keeps the check icon's space in the layout whether or not the
        // item is selected.
        if (subCategories[groupPosition][childPosition].isSelected) {
            image.visibility = View.VISIBLE
        } else {
            image.visibility = View.INVISIBLE
        }

        return newConvertView
    }

    override fun getGroupCount(): Int {
        return this.categories.size
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Every child reports itself selectable, so taps on child rows are passed on as clicks.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

}
