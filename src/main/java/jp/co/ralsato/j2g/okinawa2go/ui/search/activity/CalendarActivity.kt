/*
 * Lets the user pick a from–to date range on a month grid, or with a date picker dialog, and
 * returns it to the calling screen. setupView reads any incoming range, and setupUIElements binds
 * views and listeners. adjustViewScale then computes the cell height, draws the grid with
 * setupCalendar and installs the touch handler. Touch drags, picker results, month buttons and the
 * reset button all write the shared mFromDate, mToDate and mCurYMCalendar, then redraw through
 * setupCalendar. The apply button sends the range back as the activity result.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.search.activity

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemDate
import kotlin.Pair

class CalendarActivity : BaseActivity(), DatePickerDialog.OnDateSetListener {

    companion object {
        /**
         * Result code used for every setResult call in this activity, including the today-to-today
         * case that returns no extra.
         */
        @JvmField
        val RESULT_CODE_DATE_CONFIRM = 100
    }

    protected val DAYS_IN_WEEK: Int = 7

    protected val EXTRA_FROM_DATE: String = "extraFromDate"
    protected val EXTRA_TO_DATE: String = "extraToDate"

    lateinit var mCalendarYMTextView: TextView
    lateinit var mSelectedDateTextView: TextView
    lateinit var mSelectedFromDateTextView: TextView
    lateinit var mSelectedToDateTextView: TextView
    lateinit var mPrevMonthButton: Button
    lateinit var mNextMonthButton: Button
    lateinit var mApplyButton: Button
    lateinit var mFromDateSection: ViewGroup
    lateinit var mToDateSection: ViewGroup
    lateinit var mCalendarTouchOverlay: ViewGroup

    lateinit var mCalendarTable: TableLayout
    lateinit var mCalendarFrame: FrameLayout

    lateinit var mButtonPeriodRelease: Button

    /**
     * Height of one grid row in pixels, computed in adjustViewScale; setupCalendar multiplies it
     * by the row count to size the frame.
     */
    var mCalendarCellHeight: Double = 0.0

    /**
     * Number of visible rows after the last setupCalendar run; getTouchingCalendarCell divides the
     * touch height by it.
     */
    var mCalendarRows: Double = 0.0
    /**
     * Month currently shown; only its year and month matter, and it starts at the current moment
     * rather than at the selected range.
     */
    lateinit var mCurYMCalendar: Calendar
    /**
     * Date in the top-left cell, always a Sunday; touch handling adds the cell offset to it.
     */
    lateinit var mFirstCellDate: Date
    var mFromDate: Date? = null
    var mToDate: Date? = null
    /**
     * Set by the from/to section click listeners, so onDateSet knows which end of the range the
     * picker result replaces.
     */
    var mCurDateSelectMode: DateSelectMode? = null

    override fun setupView() {
        super.setupView()
        setContentView(R.layout.activity_calender)

        // インテントにデータが存在していれば受け取り
        // A missing "date_period" extra starts the selection as today to today.
        val intentDate = intent.getSerializableExtra(BaseSearchActivity.KEY_DATE_PERIOD) as SearchItemDate?
        if (intentDate == null) {
            // Both ends become the current moment, which the apply button treats as "no range
            // chosen".
            setToday()
        } else {
            mFromDate = intentDate.fromDate
            mToDate = intentDate.toDate
        }
        // Must be set before adjustViewScale calls setupCalendar, since that reads mCurYMCalendar.
        mCurYMCalendar = getCalendar()

        setupUIElements()
    }

    /**
     * Each call returns a new calendar fixed to Asia/Tokyo, so day boundaries follow Japan time
     * whatever the device zone. Callers can mutate it freely.
     */
    fun getCalendar(): Calendar {
        return Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.ROOT)
    }

    /**
     * Packs a date into a sortable integer for day comparisons that ignore time of day.
     * Calendar.MONTH is zero-based, so day 5 of the third month of year Y gives Y*10000 + 2*100 +
     * 5. Order is kept because month is at most 11 and day at most 31.
     */
    fun getYMDValue(date: Date): Int {
        val cal = getCalendar()
        cal.time = date
        return cal.get(Calendar.YEAR) * 10000 +
                cal.get(Calendar.MONTH) * 100 +
                cal.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Same packing at month level (Y*100 + zero-based month), used to tell cells of the shown
     * month from spill-over days.
     */
    fun getYMValue(date: Date): Int {
        val cal = getCalendar()
        cal.time = date
        return cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH)
    }

    /**
     * Builds the summary label. A same-day range prints one full date. A longer range prints the
     * full from date, then " - " and the to date without its year. If either end is null, it
     * prints the "not specified" string.
     */
    private fun getDisplayDate(): String {
        val dateFormatYear = SimpleDateFormat("yyyy年M月d日", Locale.ROOT)
        val dateFormatDate = SimpleDateFormat("M月d日", Locale.ROOT)
        dateFormatYear.calendar = getCalendar()
        dateFormatDate.calendar = getCalendar()
        var dateStr: String
        if (mFromDate != null && mToDate != null) {
            if (getYMDValue(mFromDate!!) == getYMDValue(mToDate!!)) {
                dateStr = dateFormatYear.format(mFromDate)
            } else {
                dateStr = StringUtil.format("%s - %s", dateFormatYear.format(mFromDate), dateFormatDate.format(mToDate))
            }
        } else {
            dateStr = getResources().getString(R.string.not_specified)
        }

        return dateStr
    }

    private fun setToday() {
        mFromDate = Date(System.currentTimeMillis())
        mToDate = Date(System.currentTimeMillis())
    }

    /**
     * Formats one end of the range as yyyy/MM/dd in Tokyo time, or falls back to "not specified"
     * when that end is null.
     */
    private fun getDisplayDate(isFrom: Boolean): String {
        val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.ROOT)
        dateFormat.calendar = getCalendar()
        if (isFrom) {
            return if (mFromDate != null) dateFormat.format(mFromDate) else getResources().getString(R.string.not_specified)
        } else {
            return if (mToDate != null) dateFormat.format(mToDate) else getResources().getString(R.string.not_specified)
        }
    }

    /**
     * Runs once the frame has a measured width, which the cell-height formula needs. It is also
     * the only place the grid is first drawn and the touch overlay wired.
     */
    override fun adjustViewScale(view: View) {
        super.adjustViewScale(view)

        // Width minus six inter-cell margins, split over seven columns, then scaled to 3/4 for a
        // landscape cell. For example, width 700 and margin 7 give (700-42)/7 = 94, times 3/4 =
        // 70.5 px.
        mCalendarCellHeight = ((mCalendarFrame.getMeasuredWidth() - getResources().getDimension(
                R.dimen.eventinfo_datechooser_cal_cell_margin) * 6) / 7 * 3 / 4).toDouble()

        setupCalendar(mCurYMCalendar.getTime())
        setupTouchEvents()
    }

    /**
     * Redraws the six-by-seven grid for the month containing targetDate and refreshes all date
     * labels from mFromDate and mToDate.
     */
    protected fun setupCalendar(targetDate: Date) {
        // 引数targetDateの日付を元にカレンダーを更新する
        var tempCal: Calendar = getCalendar()
        tempCal.time = targetDate
        // 1日にセット
        tempCal.set(Calendar.DAY_OF_MONTH, 1)

        var currentYMValue: Int = getYMValue(tempCal.getTime())
        // 1日の曜日に応じて、カレンダー用で一番左の日を取得する
        while (tempCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            tempCal.add(Calendar.DATE, -1)
        }
        mFirstCellDate = tempCal.getTime()

        // カレンダーセルを初期化
        mCalendarRows = 0.0
        // Every one of the six rows is made visible, so mCalendarRows ends at 6 after each run.
        for (i in 0..5) {
            // Row and cell views are found by generated resource names, so the layout must contain
            // ids calendar_row_0..5 and calendar_cell_0..6 inside each row.
            val rowId =
                    resources.getIdentifier("calendar_row_$i", "id", packageName)

            val row = findViewById<TableRow>(rowId)

            row.visibility = View.VISIBLE
            mCalendarRows++
            for (j in 0..6) {
                val cellId =
                        resources.getIdentifier("calendar_cell_$j", "id", packageName)

                val cell = row.findViewById(cellId) as TextView
                cell.text = StringUtil.format("%d", tempCal.get(Calendar.DAY_OF_MONTH))

                val cellDate = tempCal.getTime()
                val cellYMValue = getYMValue(cellDate)
                // Days of the shown month are bold in the theme color, and spill-over days from
                // neighbouring months are normal grey. Range highlighting below may override the
                // color.
                if (currentYMValue == cellYMValue) {
                    cell.setTextColor(getResources().getColor(R.color.common_theme_color))
                } else {
                    cell.setTextColor(getResources().getColor(R.color.common_text_grey))
                }

                if (currentYMValue == cellYMValue) {
                    cell.setTypeface(null, Typeface.BOLD)
                } else {
                    cell.setTypeface(null, Typeface.NORMAL)
                }


                // Chooses the range background by day value: a single-day range gets the "only"
                // shape, the from day gets the start shape, the to day the end shape, days
                // strictly between get the middle shape, and all others get none.
                if (mFromDate != null && mToDate != null) {
                    if (getYMDValue(mFromDate!!) == getYMDValue(tempCal.getTime()) &&
                            getYMDValue(mToDate!!) == getYMDValue(tempCal.getTime())) {
                        cell.background =
                                getResources().getDrawable(R.drawable.calendar_period_only)
                        cell.setTextColor(getResources().getColor(
                                R.color.eventinfo_datechooser_calendar_on_text_color))
                    } else {
                        if (getYMDValue(mFromDate!!) == getYMDValue(tempCal.getTime())) {
                            cell.background =
                                    getResources().getDrawable(R.drawable.calendar_period_start)
                            cell.setTextColor(getResources().getColor(
                                    R.color.eventinfo_datechooser_calendar_on_text_color))
                        } else if (getYMDValue(mToDate!!) == getYMDValue(tempCal.getTime())) {
                            cell.background =
                                    getResources().getDrawable(R.drawable.calendar_period_end)
                            cell.setTextColor(getResources().getColor(
                                    R.color.eventinfo_datechooser_calendar_on_text_color))
                        } else if (getYMDValue(mFromDate!!) <= getYMDValue(tempCal.getTime())
                                && getYMDValue(tempCal.getTime()) <= getYMDValue(mToDate!!)) {
                            cell.background =
                                    getResources().getDrawable(R.drawable.calendar_period_middle)
                            cell.setTextColor(getResources().getColor(
                                    R.color.eventinfo_datechooser_calendar_on_text_color))
                        } else {
                            cell.background = null
                        }
                    }
                } else {
                    cell.background = null
                }

                tempCal.add(Calendar.DATE, 1)
            }

            // Runs after each row, so the frame height grows row by row and ends at six cell
            // heights.
            var layoutParams = mCalendarFrame.layoutParams
            layoutParams.height = (mCalendarCellHeight * mCalendarRows).toInt()
            mCalendarFrame.layoutParams = layoutParams
        }

        var dateFormat = SimpleDateFormat("yyyy/M", Locale.ROOT)
        dateFormat.setCalendar(getCalendar())
        // Header shows year and unpadded month of the requested month, not of the first grid cell.
        mCalendarYMTextView.text = dateFormat.format(targetDate)
        mSelectedFromDateTextView.text = getDisplayDate(true)
        mSelectedToDateTextView.text = getDisplayDate(false)
        mSelectedDateTextView.text = getDisplayDate()

    }

    /**
     * which date the date picker dialog sets
     */
    enum class DateSelectMode {
        FromDate,
        ToDate
    }

    protected fun setupUIElements() {
        mCalendarYMTextView = findViewById(R.id.calendar_ym_textview)
        mSelectedDateTextView = findViewById(R.id.selected_date_textview)
        mSelectedFromDateTextView = findViewById(R.id.selected_date_textview_from)
        mSelectedToDateTextView = findViewById(R.id.selected_date_textview_to)
        mPrevMonthButton = findViewById(R.id.prev_month_button)
        mNextMonthButton = findViewById(R.id.next_month_button)
        mApplyButton = findViewById(R.id.apply_button)
        mFromDateSection = findViewById(R.id.from_date_section)
        mToDateSection = findViewById(R.id.to_date_section)
        mCalendarTouchOverlay = findViewById(R.id.calendar_touch_overlay)
        mCalendarTable = findViewById(R.id.calendar_table)
        mCalendarFrame = findViewById(R.id.calendar_frame)
        mButtonPeriodRelease = findViewById(R.id.button_period_release)

       // Month navigation only moves the shown month; the selected range is unchanged.
       mPrevMonthButton.setOnClickListener { _ ->
            mCurYMCalendar.add(Calendar.MONTH, -1)
            setupCalendar(mCurYMCalendar.getTime())
        }
        mNextMonthButton.setOnClickListener { _ ->
            mCurYMCalendar.add(Calendar.MONTH, 1)
            setupCalendar(mCurYMCalendar.getTime())
        }

        // 日付変更ボタン
        mFromDateSection.setOnClickListener{v ->
            mCurDateSelectMode = DateSelectMode.FromDate
            if (mFromDate != null) {
                showDatePickerDialogFragment(mFromDate!!)
            } else {
                showDatePickerDialogFragment(java.util.Date())
            }

        }
        mToDateSection.setOnClickListener{v ->
            mCurDateSelectMode = DateSelectMode.ToDate
            if (mToDate != null) {
                showDatePickerDialogFragment(mToDate!!)
            } else {
                showDatePickerDialogFragment(java.util.Date())
            }
        }



        //PERIOD RELEASE ボタン
        mButtonPeriodRelease.setOnClickListener { v ->
            setToday()
            mSelectedDateTextView.text = getDisplayDate()

            setupCalendar(mCurYMCalendar.getTime())
        }

        findViewById<Button>(R.id.button_calendar_back).setOnClickListener { v ->
            super.onBackPressed()
            finish()
        }

        mApplyButton.setOnClickListener { v ->
            val al = AppLogger.getInstance(this)
            al.log(
                getFunctionID(),
                getScreenID(),
                1204,
                1,
                getDataType(),
                getScreenID(),
                null,
                null
            )

            // A range that is exactly today to today returns an empty Intent with no date extra,
            // so the caller receives no period. Any other range is sent as a SearchItemDate
            // carrying the summary label.
            if (getYMDValue(mFromDate!!) == getYMDValue(Date(System.currentTimeMillis())) && getYMDValue(mToDate!!) == getYMDValue(Date(System.currentTimeMillis()))) {
                setResult(RESULT_CODE_DATE_CONFIRM, Intent())
                finish()
            } else {

                var searchItemDate = SearchItemDate("", getDisplayDate(), mFromDate, mToDate)
                val data = Intent()
                data.putExtra(BaseSearchActivity.KEY_DATE_PERIOD, searchItemDate as Serializable)

                this.setResult(RESULT_CODE_DATE_CONFIRM, data)
                this.finish()
            }

        }
    }

    /**
     * Passes year, zero-based month and day as arguments so the dialog can rebuild its initial
     * date after recreation. The result comes back through onDateSet on this activity.
     */
    protected fun showDatePickerDialogFragment(date: Date){
        val fragment = DatePickerDialogFragment()


        val cal = getCalendar()
        cal.time = date
        var args = Bundle()
        args.putInt(DatePickerDialogFragment.KEY_INIT_YEAR, cal.get(Calendar.YEAR))
        args.putInt(DatePickerDialogFragment.KEY_INIT_MONTH, cal.get(Calendar.MONTH))
        args.putInt(DatePickerDialogFragment.KEY_INIT_DAY, cal.get(Calendar.DAY_OF_MONTH))

        fragment.arguments = args
        fragment.setCancelable(false);
        fragment.show(this.supportFragmentManager, "DatePickerDialogFragment")

    }

    /**
     * Drag-to-select on the transparent overlay above the grid. The first touched cell is the
     * anchor, and the range follows the finger until release.
     */
    protected fun setupTouchEvents() {
        mCalendarTouchOverlay.setOnTouchListener(object : View.OnTouchListener {

            // Anchor date, captured only on ACTION_DOWN and kept across the move and up events of
            // one gesture.
            var mSelectedDate1 : Date? = null
            var mSelectedDate2 : Date? = null

            /** on touched  */
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val w = v.measuredWidth
                val h = v.measuredHeight

                // Touches outside the overlay bounds are consumed but change nothing, so dragging
                // off the grid keeps the last range.
                if (!RectF(0f, 0f, w.toFloat(), h.toFloat()).contains(event.x, event.y)) return true

                val cellIndex = getTouchingCalendarCell(w, h, event.x, event.y)

                var cal = getCalendar()
                cal.time = mFirstCellDate
                // Converts the column/row pair into days after the first cell. Column 3, row 3
                // gives 3 + 21 = 24 days after the top-left Sunday. Spill-over cells can therefore
                // select days in an adjacent month.
                cal.add(Calendar.DATE, cellIndex.first + cellIndex.second * 7)

                var dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.ROOT)
                dateFormat.setCalendar(getCalendar())

                if(event.action == MotionEvent.ACTION_DOWN){
                    mSelectedDate1 = cal.getTime()
                }

                mSelectedDate2 = cal.getTime()

                // Orders anchor and current cell so that mFromDate is never after mToDate, whether
                // the drag goes forward or backward.
                if ((mSelectedDate1!!).compareTo(mSelectedDate2!!) > 0) {
                    mFromDate = mSelectedDate2
                    mToDate = mSelectedDate1
                } else {
                    mFromDate = mSelectedDate1
                    mToDate = mSelectedDate2
                }
                setupCalendar(mCurYMCalendar.getTime())

                return true
            }
        })
    }

    /**
     * Maps a touch point to (column, row) by scaling. x=350 on a 700 px width gives 7*350/700 =
     * 3.5, truncated to column 3. y=250 on 420 px with 6 rows gives 3.57, truncated to row 3.
     */
    protected fun getTouchingCalendarCell(
            calendarWidth: Int, calendarHeight: Int,
            touchX: Float, touchY: Float): Pair<Int, Int> {

        return Pair(
                (DAYS_IN_WEEK * touchX / calendarWidth).toInt(),
                (mCalendarRows * touchY / calendarHeight).toInt())
    }

    override fun getFunctionID(): Int {
        return 101
    }

    override fun getScreenID(): Int {
        return 1105
    }

    override fun getDataType(): Int {
        return 101
    }

    /**
     * The new date keeps the current time of day, because set only replaces year, month and day.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val selectedCalender = getCalendar()
        selectedCalender.set(year, month, dayOfMonth)
        if (mCurDateSelectMode == DateSelectMode.FromDate) {
            mFromDate = selectedCalender.getTime()
            val toDate = mToDate
            if (toDate != null) {
                // A from date later than the to date pulls the to date along, and the view jumps
                // to that month. The ToDate branch below does the same in reverse. A null opposite
                // end is set equal to the picked date.
                if (mFromDate!!.compareTo(toDate) > 0) {
                    mToDate = mFromDate
                    mCurYMCalendar.setTime(mFromDate!!)
                }
            } else {
                mToDate = mFromDate
            }
        }else{
            mToDate = selectedCalender.getTime()
            val fromDate = mFromDate
            if (fromDate != null) {
                if (mToDate!!.compareTo(fromDate) < 0) {
                    mFromDate = mToDate
                    mCurYMCalendar.setTime(mToDate!!)
                }
            } else {
                mFromDate = mToDate
            }
        }
        setupCalendar(mCurYMCalendar.getTime())
    }

    /**
     * Dialog wrapper that rebuilds a DatePickerDialog from its arguments. The hosting activity
     * must implement OnDateSetListener, because it is cast to one and receives the result.
     */
    class DatePickerDialogFragment : DialogFragment(){
        companion object {
            public val KEY_INIT_YEAR: String = "initYear"
            public val KEY_INIT_MONTH: String = "initMonth"
            public val KEY_INIT_DAY : String = "initDay"
        }

        public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val arg = getArguments();
            if (arg != null) {

                // get init date
                val year = arg.getInt(KEY_INIT_YEAR)
                val month = arg.getInt(KEY_INIT_MONTH)
                val day = arg.getInt(KEY_INIT_DAY)

                var dialog = DatePickerDialog(
                        requireActivity(),
                        requireActivity() as DatePickerDialog.OnDateSetListener,
                        year,
                        month,
                        day)

                // Cancelling is disabled on both the fragment and the dialog, so the picker closes
                // only through its buttons.
                dialog.setCancelable(false)
                return dialog
            } else {
                // Without arguments there is no initial date, so it falls back to the default
                // DialogFragment dialog.
                return super.onCreateDialog(savedInstanceState)
            }
        }
    }
}
