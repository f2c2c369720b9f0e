/*
 * Drives a search screen where the user picks up to 10 categories from an expandable list, types
 * free words and opens a calendar to choose a date. The chosen items are then returned to the
 * caller as a SearchCondition result. Subclasses must supply the view model in setupViewModel;
 * setupView then sets the layout, attaches LiveData observers and wires the widgets. The view
 * model's searchItems list is the shared state: observers redraw the tag row and date label from
 * it, and the confirm button rewrites its free-text entries before sending it back.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.activity

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchTagView
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemDate
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemFreeText
import jp.co.ralsato.j2g.okinawa2go.ui.search.viewmodel.BaseSearchViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.HomeFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 検索画面クラス
 *
 */
open class BaseSearchActivity : BaseActivity(), SearchTagView.SearchTagViewDelegate {

    /**
     * Assigned in setupUIElements from the category list view; bindAdapter's observer uses it to
     * set the adapter and expand groups.
     */
    protected lateinit var expandableListView: ExpandableListView
    /**
     * Must be assigned by the subclass's setupViewModel before bind runs, or every observer and
     * listener here fails on an uninitialized property.
     */
    protected lateinit var searchViewModel: BaseSearchViewModel


    //region Life cycle Event
    open fun setupViewModel() {
        // Calling the base version always throws, so every concrete subclass has to override this
        // and assign searchViewModel.
        throw Exception()
    }

    override fun setupView() {
        super.setupView()
        // The layout is set first because every later step looks views up by id, and
        // setupViewModel comes before bind because bind observes the view model's LiveData.
        setContentView(R.layout.activity_search)
        setupViewModel()
        bind()
        setupUIElements()
    }
    //endregion

    //region setup
    @Suppress("UNCOMPATIBLE_TYPES")
    fun setupUIElements() {

        // カテゴリ一覧
        findViewById<ExpandableListView>(R.id.expandable_category).let {
            it.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                searchViewModel.searchItems.value?.also { _ ->
                    if (searchViewModel.isAddition(groupPosition, childPosition)) {
                        // 選択数が上限未満の場合のみ追加
                        if (searchViewModel.searchItems.value!!.filterIsInstance<SearchItemCategory>().size < 10) {
                            searchViewModel.elementTap(groupPosition, childPosition)
                            // タグ追加後にタグ一覧を右端までスクロール
                            GlobalScope.launch(Dispatchers.Main) {
                                // The scroll runs in a coroutine posted to the main dispatcher, so
                                // it happens after this click handler has returned rather than
                                // inside it.
                                Thread.sleep(1)
                                findViewById<HorizontalScrollView>(R.id.scroll_view_category).apply {
                                    fullScroll(View.FOCUS_RIGHT)
                                }
                            }
                        } else {
                            showErrorDialogIfNeeded()
                        }
                    } else {
                        // Taps that isAddition rejects go straight to elementTap with no limit
                        // check.
                        searchViewModel.elementTap(groupPosition, childPosition)
                    }
                }
                // Returning true marks the child click as handled whether or not an item was
                // added.
                true
            }
            expandableListView = it
        }

        // 検索エディットテキストフィールドのリセットボタン
        findViewById<Button>(R.id.button_delete_all).apply {
            setOnClickListener {it ->
                this@BaseSearchActivity.findViewById<EditText>(R.id.edit_text_search).apply {
                    clearFocus()
                    // Setting empty text also fires the TextWatcher below, which hides this same
                    // button.
                    setText("")
                }
                it.visibility = View.GONE
            }
        }

        // 検索エディットテキストフィールドでテキストがタイプされた場合
        findViewById<EditText>(R.id.edit_text_search).apply {
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // A null sequence falls into the else branch and shows the delete button; only
                    // a non-null empty text hides it.
                    if (s != null && s.isEmpty()) {
                        this@BaseSearchActivity.findViewById<Button>(R.id.button_delete_all).visibility = View.GONE
                    } else {
                        this@BaseSearchActivity.findViewById<Button>(R.id.button_delete_all).visibility = View.VISIBLE
                    }
                }
            })

            setOnKeyListener(object: View.OnKeyListener {
                val inputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                    // Only the key-down of Enter hides the keyboard and is consumed. The key-up
                    // and all other keys return false, so the EditText still handles them.
                    if (event!!.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        inputMethodManager.hideSoftInputFromWindow(
                            findViewById<EditText>(R.id.edit_text_search).windowToken,
                            0
                        )
                        return true
                    }
                    return false
                }
            })
        }

        // 検索画面: 確定ボタン
        findViewById<Button>(R.id.button_search_confirm).apply {
            setOnClickListener {
                val intent = Intent()
                searchViewModel.searchItems.value?.let {
                    val displayText = this@BaseSearchActivity.findViewById<EditText>(R.id.edit_text_search).text.toString()
                    val categories = it.filterIsInstance<SearchItemCategory>()
                    val dates = it.filterIsInstance<SearchItemDate>()
                    // This receives the raw field text before it is split, and only the first date
                    // if there are several; the base sendSearchLog does nothing unless a subclass
                    // overrides it.
                    sendSearchLog(displayText, categories, dates.firstOrNull())

                    // Iterating a copy lets free-text items be removed from the live list without
                    // a concurrent-modification error; the old free words are dropped so they can
                    // be rebuilt from the current field text.
                    for (item in it.toList()) {
                        if (item is SearchItemFreeText) {
                            it.remove(item)
                        }
                    }
                    // The text is split on a full-width space, '|' or a half-width space. Empty
                    // pieces are dropped: "a  b " gives ["a", "b"].
                    if (this@BaseSearchActivity.findViewById<EditText>(R.id.edit_text_search).text.isNotEmpty()) {
                        // 一旦、順番とかは考慮しない
                        val texts = this@BaseSearchActivity.findViewById<EditText>(R.id.edit_text_search).text.split("[　| ]".toRegex())
                            .filter { it.isNotEmpty() }
                            .toTypedArray()
                        val freeTexts = arrayListOf<SearchItemFreeText>()
                        texts.forEach {
                            // Each word gets a random number string as its item id.
                            SearchItemFreeText(Math.random().toString(), it).also {
                                freeTexts.add(it)
                            }
                        }
                        // New free-text items go to the front of the list in typed order, ahead of
                        // the categories and the date.
                        it.addAll(0, freeTexts)
                    }
                    // If searchItems has no value, the result is still sent, but the intent
                    // carries no search condition.
                    intent.putExtra(KEY_SEARCH_CONDITION, SearchCondition(it))
                }
                setResult(HomeFragment.RESULT_CODE_SEARCH_CONFIRM, intent)
                finish()
            }
        }

        // 検索画面: 閉じるボタン
        findViewById<Button>(R.id.search_close_button).apply {
            setOnClickListener {
                // No result is set on this path, so the caller gets whatever default result the
                // activity has.
                super.onBackPressed()
                finish()
            }
        }

        // カレンダ遷移ボタン
        findViewById<FrameLayout>(R.id.calendar_field_button).apply {
            setOnClickListener {
                // ログ送信
                AppLogger.getInstance(this@BaseSearchActivity)
                    .log(functionID, screenID, 1203, 1, dataType, screenID, null, null)

                val intent = Intent(this@BaseSearchActivity, CalendarActivity::class.java)
                searchViewModel.searchItems.value?.let {
                    for (item in it) {
                        if (item is SearchItemDate) {
                            // If the list holds several date items, each put overwrites the last,
                            // so the calendar receives only the final one.
                            intent.putExtra(KEY_DATE_PERIOD, item)
                        }
                    }
                }
                this@BaseSearchActivity.startActivityForResult(intent, REQUEST_CODE_CALENDAR)
            }
        }

        // 外部タブ情報を持つ場合はカテゴリ一覧を非表示にする
        intent.getBooleanExtra(KEY_HAS_EX_TAB_INFO, false).also {
            if (it) {
                // INVISIBLE hides the category list and its field but keeps their space in the
                // layout, unlike GONE.
                expandableListView.visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.category_field_base).visibility = View.INVISIBLE
            }
        }
    }
    //endregion

    //region Binding
    open fun bind() {
        bindAdapter()
        bindSearchItems()
    }

    open fun bindAdapter() {
        searchViewModel.searchExpandableListAdapter.observe(this, Observer { adapter ->
            expandableListView.apply {
                setAdapter(adapter)
            }

            // Each time a new adapter is emitted, the condition passed in by the launching intent
            // is read again and applied: the groups the view model returns are expanded and the
            // saved free words are restored to the field.
            val condition = intent.getSerializableExtra(KEY_SEARCH_CONDITION) as SearchCondition?
            condition?.let {
                val groupPositions = searchViewModel.expandGroupBySubcategories(it.searchItems)
                groupPositions.forEach { groupPosition ->
                    expandableListView.expandGroup(groupPosition)
                }

                // 検索キーワード
                it.searchItems.filterIsInstance<SearchItemFreeText>()
                    .let {
                        if (it.size != 0) {
                            findViewById<EditText>(R.id.edit_text_search).hint = ""
                            findViewById<Button>(R.id.button_delete_all).visibility = View.VISIBLE
                            val freeWords = StringBuilder()
                            it.forEach {
                                // The words are joined with one space and the trailing space is
                                // removed, so items "a" and "b" give "a b".
                                freeWords.append(it.displayText).append(" ")
                            }
                            findViewById<EditText>(R.id.edit_text_search).setText(freeWords.toString().removeSuffix(" "), TextView.BufferType.NORMAL)
                        } else {
                            // With no free words, the placeholder hint is restored and the delete
                            // button hidden.
                            findViewById<EditText>(R.id.edit_text_search).hint = resources.getString(R.string.enter_search_terms)
                            findViewById<Button>(R.id.button_delete_all).visibility = View.GONE
                        }
                    }
            }
        })
    }

    open fun bindSearchItems() {
        searchViewModel.searchItems.observe(this, Observer { items ->
            findViewById<LinearLayout>(R.id.linear_layout_tag_addable).apply {
                // The tag row is rebuilt from scratch on every change to searchItems, so it always
                // mirrors the current list.
                removeAllViews()
            }

            // カテゴリの表示
            items.filterIsInstance<SearchItemCategory>().let { categories ->
                if (categories.isNotEmpty()) {
                    findViewById<HorizontalScrollView>(R.id.scroll_view_category).visibility =
                        View.VISIBLE
                    categories.forEach { category ->
                        SearchTagView(this).also {
                            it.findViewById<TextView>(R.id.text_view_tag).text = category.displayText
                            it.tagId = category.itemId
                            it.tagName = category.displayText
                            // Making this activity the delegate routes each tag's remove tap
                            // through onClickedRemoveButton to the view model.
                            it.delegate = this
                            findViewById<LinearLayout>(R.id.linear_layout_tag_addable).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                addView(it)
                            }
                        }
                    }
                } else {
                    findViewById<HorizontalScrollView>(R.id.scroll_view_category).visibility =
                        View.GONE
                }
            }

            // カレンダーの表示
            findViewById<TextView>(R.id.text_calendar_button).text =
                resources.getString(R.string.eventinfo_datechooser_title)
            // The label is reset to the default title just before this, so removing the date
            // restores it; with several dates, only the first one's text is shown.
            items.filterIsInstance<SearchItemDate>().let { dates ->
                if (dates.isNotEmpty()) {
                    findViewById<TextView>(R.id.text_calendar_button).text =
                        dates.first().displayText
                }
            }


        })
    }
    //endregion

    //region SearchTagViewDelegateImpl
    override fun onClickedRemoveButton(v: SearchTagView, tagId: String, tagName: String) {
        // Removal is left to the view model; the tag row updates through the searchItems observer.
        searchViewModel.onTappedButtonTagRemove(tagId, tagName)
    }
    //endregion

    //region
    private fun showErrorDialogIfNeeded() {

        val errorMessage = resources.getString(R.string.select_up_to_10_categories)

        val builder = AlertDialog.Builder(this)
        builder.setMessage(errorMessage)
        // The OK button has no action of its own beyond closing the dialog.
        builder.setPositiveButton(this.getString(R.string.ok)) { dialog, which ->
        }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
    }
    //endregion

    open fun sendSearchLog(freeWord: String?, searchItemCategories: List<SearchItemCategory>?, searchItemDate: SearchItemDate?) {

    }

    /**
     * Request codes and intent-extra keys shared with the launching screen and CalendarActivity.
     */
    companion object {
        const val REQUEST_CODE_SEARCH = 8
        const val REQUEST_CODE_CALENDAR = 16
        const val KEY_SEARCH_CONDITION = "key_search_condition"
        const val KEY_DATE_PERIOD = "date_period"
        const val KEY_EX_TAB_CATEGORY_ID = "key_ex_tab_category_id"
        const val KEY_HAS_EX_TAB_INFO = "key_has_ex_tab_info"
    }
}
