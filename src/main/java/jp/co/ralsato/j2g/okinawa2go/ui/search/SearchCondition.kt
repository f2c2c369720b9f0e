/*
 * Holds a list of search items and derives views of it by item type: the category and free-text
 * lists, the first date item, and joined display strings. Every getter rescans searchItems on each
 * access, so nothing is cached and results always follow the list as given. The display strings
 * put the date first, then categories, then free text, whatever their order in the list.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search

import android.annotation.SuppressLint
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.ISearchItem
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemDate
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemFreeText

class SearchCondition(val searchItems: List<ISearchItem>): Serializable {
    // Kotlin callers also use the getter form; JvmName keeps these apart from the property getters.
    @JvmName("searchItemsOf") fun getSearchItems() = searchItems
    @JvmName("categoryOf") fun getCategory() = category

    /**
     * Keeps every category item in list order and returns an empty list when there is none.
     */
    val category get() : List<SearchItemCategory> {
        val result = mutableListOf<SearchItemCategory>()
        searchItems.forEach { item ->
            if (item is SearchItemCategory) {
                result.add(item)
            }
        }
        return result
    }

    val freeText get() : List<SearchItemFreeText> {
        val result = mutableListOf<SearchItemFreeText>()
        searchItems.forEach { item ->
            if (item is SearchItemFreeText) {
                result.add(item)
            }
        }
        return result
    }

    /**
     * Only the first date item counts: with two dates in the list the second is ignored, and with
     * none the result is null.
     */
    val date get() : SearchItemDate? {
        val result = mutableListOf<SearchItemDate>()
        searchItems.forEach { item ->
            if (item is SearchItemDate) {
                result.add(item)
            }
        }
        return if (result.isEmpty()) null else result[0]
    }

    // 今日の日付文字列を生成（yyyyMMdd形式）
    val todayAsString: String
            @SuppressLint("SimpleDateFormat")
            get() = getYMDValue(Date(System.currentTimeMillis()))

    // yyyyMMdd形式の日付文字列を取得
    @SuppressLint("SimpleDateFormat")
    private fun getYMDValue(date: Date): String =
        SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(date)

    // SearchItemDate,SearchItemCategory,SearchItemFreeText の順に表示
    val displayString: String get() {
        val texts = StringBuilder()

        val dates = mutableListOf<SearchItemDate>()
        searchItems.forEach { item ->
            if (item is SearchItemDate) {
                dates.add(item)
            }
        }
        // At most one date is shown, the first one found, followed by a comma separator.
        if (dates.size != 0) {
            texts.append(dates.first().displayText)
            texts.append(", ")
        }

        val categories = mutableListOf<SearchItemCategory>()
        searchItems.forEach { item ->
            if (item is SearchItemCategory) {
                categories.add(item)
            }
        }

        categories.forEach { category ->
            texts.append(category.displayText)
            texts.append(", ")
        }

        val freeTexts = mutableListOf<SearchItemFreeText>()
        searchItems.forEach { item ->
            if (item is SearchItemFreeText) {
                freeTexts.add(item)
            }
        }

        // Free-text entries are followed by a space rather than a comma.
        freeTexts.forEach { freeText ->
            texts.append(freeText.displayText)
            texts.append(" ")
        }

        if (texts.toString().isEmpty()) {
            return ""
        }
        // Only one trailing ", " is stripped, and only when the last thing appended was a date or
        // category: date "D" with categories "A" and "B" gives "D, A, B", while adding free text
        // "x" gives "D, A, B, x " with its trailing space kept.
        return texts.toString().removeSuffix(", ")
    }

    fun getDisplayStringForExTab(categoryNumber: Int): String {
        val texts = StringBuilder()

        val dates = mutableListOf<SearchItemDate>()
        searchItems.forEach { item ->
            if (item is SearchItemDate) {
                dates.add(item)
            }
        }
        if (dates.size != 0) {
            texts.append(dates.first().displayText)
            texts.append(", ")
        }

        val categories = mutableListOf<SearchItemCategory>()
        searchItems.forEach { item ->
            if (item is SearchItemCategory) {
                categories.add(item)
            }
        }
        // Categories are left out only when their count equals categoryNumber and categoryNumber
        // is not zero: with categoryNumber 3, three categories are omitted but two are listed, and
        // with 0 they are always listed. Apart from this check the result matches displayString.
        if (categories.count() != categoryNumber || categoryNumber == 0) {
            categories.forEach { category ->
                texts.append(category.displayText)
                texts.append(", ")
            }
        }

        val freeTexts = mutableListOf<SearchItemFreeText>()
        searchItems.forEach { item ->
            if (item is SearchItemFreeText) {
                freeTexts.add(item)
            }
        }

        freeTexts.forEach { freeText ->
            texts.append(freeText.displayText)
            texts.append(" ")
        }

        if (texts.toString().isEmpty()) {
            return ""
        }
        return texts.toString().removeSuffix(", ")
    }

    // フリーワード文字列
    val searchStringAsFreeText: String get() {
        val str = StringBuilder()
        // freeText is a computed property, so each reference here, including the size check on
        // every pass, rebuilds the filtered list.
        freeText.forEachIndexed { index, searchItemFreeText ->
            str.append(searchItemFreeText.displayText)
            // A space goes between entries but not after the last, so entries "a" and "b" give "a
            // b", and an empty list gives "".
            if (freeText.size - 1 != index) {
                str.append(" ")
            }
        }
        return str.toString()
    }
}
