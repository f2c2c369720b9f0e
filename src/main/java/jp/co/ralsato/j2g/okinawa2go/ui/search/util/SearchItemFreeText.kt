package jp.co.ralsato.j2g.okinawa2go.ui.search.util

/**
 * 検索で絞り込まれたタグに表示する文字列を保持
 */
data class SearchItemFreeText(
    override val itemId: String,
    override val displayText: String
) : ISearchItem
