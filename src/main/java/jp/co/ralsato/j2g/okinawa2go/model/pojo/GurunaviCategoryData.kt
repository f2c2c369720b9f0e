/*
 * Wraps the large-category list returned alongside attributes and converts it into
 * ContentsListPopupData entries.
 */
package jp.co.ralsato.j2g.okinawa2go.model.pojo

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData

data class GurunaviCategoryData(
    val attributes: Attributes,
    val category_l: List<CategoryL>
) {
    /**
     * Makes one popup entry per large category, in order. The code becomes itemid, the name fills
     * both name and displayName, and parentid is always "GURUNAVI".
     */
    fun convertToContentsListPopupData(): List<ContentsListPopupData> {
        val list = mutableListOf<ContentsListPopupData>()
        for (categoryL in category_l) {
            val contentsListPopupData = ContentsListPopupData()
            contentsListPopupData.itemid = categoryL.category_l_code
            contentsListPopupData.name = categoryL.category_l_name
            contentsListPopupData.displayName = categoryL.category_l_name
            contentsListPopupData.parentid = "GURUNAVI"
            list.add(contentsListPopupData)
        }
        return list
    }
}
