package jp.co.ralsato.j2g.okinawa2go.ui.search.util

/**
 * parentCategoryId "0" marks a first-level category. The type defaults to NONE, which is logged as
 * a DB category.
 */
data class SearchItemCategory(override val itemId: String, override val displayText: String, val categoryId:String, val parentCategoryId: String?, val type: SearchItemCategoryType = SearchItemCategoryType.NONE):
    ISearchItem {
    enum class SearchItemCategoryType {
        NONE,
        GURUNAVI,
        JALAN,
        SEASON,
        FREEWIFI
    }

    // Kotlin callers also use the getter form; JvmName keeps these apart from the property getters.
    @JvmName("itemIdOf") fun getItemId() = itemId
    @JvmName("displayTextOf") fun getDisplayText() = displayText
    @JvmName("categoryIdOf") fun getCategoryId() = categoryId
    @JvmName("parentCategoryIdOf") fun getParentCategoryId() = parentCategoryId
    @JvmName("typeOf") fun getType() = type
}
