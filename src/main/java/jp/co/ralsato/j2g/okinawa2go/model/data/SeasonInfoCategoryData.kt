/*
 * Holds categories with nested ccategory entries plus tags, and flattens only the ccategory
 * entries into ContentsListPopupData rows; tags play no part in that conversion.
 */
package jp.co.ralsato.j2g.okinawa2go.model.data

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData

data class SeasonInfoCategoryData(
    val category: List<Category>,
    val tag: List<Tag>
) {
    data class Category(
        val categoryname: String,
        val ccategory: List<Ccategory>,
        val icon: String,
        val id: Int,
        val language: String
    )

    data class Tag(
        val icon: String,
        val id: Int,
        val tagname: String
    )

    data class Ccategory(
        val categoryname: String,
        val icon: String,
        val id: Int
    )

    /**
     * Rows follow category order, then ccategory order; for categories with 2 and 0 ccategory
     * entries, two rows result.
     */
    fun convertToContentsListPopupData(): List<ContentsListPopupData> {
        val list = mutableListOf<ContentsListPopupData>()
        category.forEach { category ->
            category.ccategory.forEach { ccategory ->
                ContentsListPopupData().also {
                    it.name = ccategory.categoryname
                    it.displayName = ccategory.categoryname
                    // Every row shares this fixed parent id, so the source category is not
                    // recorded.
                    it.parentid = "SEASONINFO"
                    it.itemid = ccategory.id.toString()
                    it.count = 0
                    list.add(it)
                }
            }
        }
        return list
    }
}
