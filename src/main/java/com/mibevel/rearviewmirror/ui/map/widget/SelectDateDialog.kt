/*
 * Shows a dialog pinned to the bottom of the screen with year, month and day wheels, which let the
 * user pick a date from 2002 up to today and then post it on RxBus under SELECT_DATA. The caller
 * sets date before calling show(). show() rebuilds the three DateNumericAdapter ranges from that
 * date and today's date, and it attaches the wheel listeners only on the first show. Each year or
 * month change runs updateMonths and then updateDays, which cap the months and days so no future
 * date can be chosen and resize the day range to the month's length. Submit reads the item text at
 * each wheel's position and joins the three parts with hyphens.
 */
package com.mibevel.rearviewmirror.ui.map.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.engine.sdk.library.wheelview.NumericWheelAdapter
import com.engine.sdk.library.wheelview.OnWheelChangedListener
import com.engine.sdk.library.wheelview.OnWheelScrollListener
import com.engine.sdk.library.wheelview.WheelView
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.wtuadn.rxbus.RxBus
import java.util.Calendar
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class SelectDateDialog(private val mContext: Activity, themeResId: Int) : Dialog(mContext, themeResId), View.OnClickListener {

    /**
     * Set after the first show(), so later shows reuse the wheel listeners and do not add a second
     * set to each wheel.
     */
    private var listenersAdded = false
    private var yearAdapter: DateNumericAdapter? = null

    private var monthAdapter: DateNumericAdapter? = null

    private var dayAdapter: DateNumericAdapter? = null

    /**
     * Today's year, month (1 to 12) and day, replaced from the calendar at the start of every
     * show().
     */
    private var mCurYear = 80

    private var mCurMonth = 5

    private var mCurDay = 14

    var flag = 0

    /**
     * Date to preselect, in year-month-day form. It must parse with the pattern used in
     * setAdapter() before show() is called, because an empty or malformed string makes
     * DateTime.parse throw.
     */
    var date = ""

    init {
        val view = mContext.layoutInflater.inflate(R.layout.dialog_select_data, null)
        setContentView(view)
        val dialogWindow = window!!
        // The window sits at the bottom, offset by the y value set below, and spans the full
        // screen width.
        dialogWindow.setGravity(Gravity.BOTTOM)
        dialogWindow.setWindowAnimations(R.style.dialogstyle)
        val lp = dialogWindow.attributes
        lp.x = 0
        lp.y = -20
        val d = mContext.resources.displayMetrics
        lp.width = d.widthPixels
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so measuredHeight is the layout's
        // natural height, and that becomes the window height.
        view.measure(0, 0)
        lp.height = view.measuredHeight
        lp.alpha = 9f
        dialogWindow.attributes = lp
        findViewById<TextView>(R.id.tv_select_data_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_select_data_submit).setOnClickListener(this)
    }

    override fun show() {
        // The ranges are rebuilt on every show, so they always use the current date and the latest
        // value of date.
        setAdapter()
        super.show()
    }

    private fun setAdapter() {
        // Today's fields are read before this same calendar is moved to the wheel selection
        // further down, so this order matters.
        val calendar = Calendar.getInstance()
        this.mCurYear = calendar.get(Calendar.YEAR)
        this.mCurMonth = calendar.get(Calendar.MONTH) + 1
        this.mCurDay = calendar.get(Calendar.DAY_OF_MONTH)
        val formatter = DateTimeFormat.forPattern("yyy-MM-dd")
        // Reformatting with slashes and then splitting gives the strings year, month and day; for
        // example, 2023-04-09 becomes 2023, 04 and 09.
        val dateTimeFormat = DateTime.parse(date, formatter).toString("yyyy/MM/dd")
        val dates = dateTimeFormat.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // The year wheel starts at 2002, so the index is the offset from that year
        val curYear = Integer.parseInt(dates[0])
        val curYearindex = curYear - 2002
        // A leading zero is removed, so 04 becomes 4; months such as 10 or 12 start with 1 and are
        // left unchanged.
        if (dates[1][0].toString() + "" == "0") {
            dates[1] = dates[1].replace("0", "")
        }
        val curMonth = Integer.parseInt(dates[1])
        if (dates[2][0].toString() + "" == "0") {
            dates[2] = dates[2].replace("0", "")
        }
        val curDay = Integer.parseInt(dates[2])

        // Years run from 2002 to this year, so index 0 is 2002 and index 21 is 2023. The
        // constructor's current value is replaced by setCurrentIndex right after.
        yearAdapter = DateNumericAdapter(mContext, 2002, mCurYear, 100)
        yearAdapter!!.setItemResource(R.layout.item_date)
        yearAdapter!!.setItemTextResource(R.id.tv_date)
        yearAdapter!!.setCurrentIndex(curYearindex)

        findViewById<WheelView>(R.id.wv_select_data_year).viewAdapter = yearAdapter
        findViewById<WheelView>(R.id.wv_select_data_year).currentItem = curYearindex

        // Listeners are attached only once. They reach the adapters through the fields, so they
        // pick up the adapters rebuilt on later shows.
        if (!listenersAdded) {
        // Every year change first re-caps the months and then fits the days, because the day range
        // depends on the month range being settled.
        findViewById<WheelView>(R.id.wv_select_data_year).addChangingListener(OnWheelChangedListener { wheel, oldValue, newValue ->
            yearAdapter!!.setCurrentIndex(wheel.currentItem)
            updateMonths(findViewById(R.id.wv_select_data_year), findViewById(R.id.wv_select_data_month), findViewById(R.id.wv_select_data_day))
            updateDays(findViewById(R.id.wv_select_data_year), findViewById(R.id.wv_select_data_month), findViewById(R.id.wv_select_data_day))
        })
        findViewById<WheelView>(R.id.wv_select_data_year).addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView) {

            }

            // When scrolling stops, the view showing the chosen year is highlighted.
            override fun onScrollingFinished(wheel: WheelView) {
                yearAdapter!!.setCurrentIndex(wheel.currentItem)
                val currenttext = yearAdapter!!.getItemText(wheel.currentItem) as String
                setTextviewSize(currenttext, yearAdapter!!)
            }
        })
        }


        // In the current year only months up to this one are offered, so in May the wheel holds 1
        // to 5. Other years get all 12 months.
        if (mCurYear == Integer.parseInt(dates[0])) {
            monthAdapter = DateNumericAdapter(mContext, 1, mCurMonth, mCurMonth - 1)
            monthAdapter!!.setItemResource(R.layout.item_date)
            monthAdapter!!.setItemTextResource(R.id.tv_date)
            monthAdapter!!.setCurrentIndex(curMonth - 1)

            findViewById<WheelView>(R.id.wv_select_data_month).viewAdapter = monthAdapter
            findViewById<WheelView>(R.id.wv_select_data_month).currentItem = curMonth - 1
        } else {
            monthAdapter = DateNumericAdapter(mContext, 1, 12, mCurMonth - 1)

            monthAdapter!!.setItemResource(R.layout.item_date)
            monthAdapter!!.setItemTextResource(R.id.tv_date)
            monthAdapter!!.setCurrentIndex(curMonth - 1)
            findViewById<WheelView>(R.id.wv_select_data_month).viewAdapter = monthAdapter

            findViewById<WheelView>(R.id.wv_select_data_month).currentItem = curMonth - 1
        }
        if (!listenersAdded) {
        findViewById<WheelView>(R.id.wv_select_data_month).addChangingListener(OnWheelChangedListener { wheel, oldValue, newValue ->
            monthAdapter!!.setCurrentIndex(wheel.currentItem)
            updateMonths(findViewById(R.id.wv_select_data_year), findViewById(R.id.wv_select_data_month), findViewById(R.id.wv_select_data_day))
            updateDays(findViewById(R.id.wv_select_data_year), findViewById(R.id.wv_select_data_month), findViewById(R.id.wv_select_data_day))
        })
        findViewById<WheelView>(R.id.wv_select_data_month).addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView) {

            }

            override fun onScrollingFinished(wheel: WheelView) {
                monthAdapter!!.setCurrentIndex(wheel.currentItem)
                val currenttext = monthAdapter!!.getItemText(wheel.currentItem) as String
                setTextviewSize(currenttext, monthAdapter!!)
            }
        })
        }

        // A date in the current month limits the days to today; otherwise the range is the month's
        // length.
        if (mCurYear == Integer.parseInt(dates[0]) && mCurMonth == curMonth) {
            dayAdapter = DateNumericAdapter(mContext, 1, mCurDay, mCurDay - 1)
            dayAdapter!!.setItemResource(R.layout.item_date)
            dayAdapter!!.setItemTextResource(R.id.tv_date)
            dayAdapter!!.setCurrentIndex(curDay - 1)
            findViewById<WheelView>(R.id.wv_select_data_day).viewAdapter = dayAdapter
            findViewById<WheelView>(R.id.wv_select_data_day).currentItem = curDay - 1

        } else {
            // This reads the wheel positions just set above, so the year and month wheels must be
            // configured before this point. Month index 0 is January both on the wheel and in
            // Calendar.
            calendar.set(Calendar.YEAR, findViewById<WheelView>(R.id.wv_select_data_year).currentItem + 2002)
            calendar.set(Calendar.MONTH, findViewById<WheelView>(R.id.wv_select_data_month).currentItem)
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            // Rolling day 1 back by one wraps to the last day of the month without changing the
            // month; for example, February 2024 gives 29.
            calendar.roll(Calendar.DAY_OF_MONTH, -1)
            val maxDays = calendar.get(Calendar.DAY_OF_MONTH)
            dayAdapter = DateNumericAdapter(mContext, 1, maxDays, mCurDay - 1)
            dayAdapter!!.setCurrentIndex(curDay - 1)
            dayAdapter!!.setItemResource(R.layout.item_date)
            dayAdapter!!.setItemTextResource(R.id.tv_date)

            findViewById<WheelView>(R.id.wv_select_data_day).viewAdapter = dayAdapter
            findViewById<WheelView>(R.id.wv_select_data_day).currentItem = curDay - 1
        }
        if (!listenersAdded) {
        // The day wheel only records its own position and does not change the other wheels.
        findViewById<WheelView>(R.id.wv_select_data_day).addChangingListener(OnWheelChangedListener { wheel, oldValue, newValue -> dayAdapter!!.setCurrentIndex(wheel.currentItem) })
        findViewById<WheelView>(R.id.wv_select_data_day).addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView) {

            }

            override fun onScrollingFinished(wheel: WheelView) {
                dayAdapter!!.setCurrentIndex(wheel.currentItem)
                val curriteItemText = dayAdapter!!.getItemText(wheel.currentItem) as String
                setTextviewSize(curriteItemText, dayAdapter!!)
            }
        })
        listenersAdded = true
        }
    }

    /**
     * Highlights the selected item among the adapter's item views. Each view's text is compared
     * with its last character dropped, so only views whose text is the item text plus one trailing
     * character turn dark. All views stay at 14sp.
     */
    fun setTextviewSize(curriteItemText: String, adapter: DateNumericAdapter) {
        val arrayList = adapter.arrayList
        for (i in arrayList!!.indices) {
            val textvew = arrayList[i] as TextView
            var currentText = textvew.text.toString()
            currentText = currentText.substring(0, currentText.length - 1)
            if (curriteItemText == currentText) {
                textvew.textSize = 14f
                textvew.setTextColor(Color.parseColor("#4a4a4a"))
            } else {
                textvew.setTextColor(Color.parseColor("#b3b3b3"))
                textvew.textSize = 14f
            }
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_select_data_cancel -> this.dismiss()
            // Each part is the adapter's item text at the wheel's position. The parts are joined
            // as year-month-day and posted under SELECT_DATA for subscribers.
            R.id.tv_select_data_submit -> {
                this.dismiss()
                val after_year = yearAdapter!!.getItemText(findViewById<WheelView>(R.id.wv_select_data_year).currentItem)!!.toString()
                val after_month = monthAdapter!!.getItemText(findViewById<WheelView>(R.id.wv_select_data_month).currentItem)!!.toString()
                val text = after_year + "-" + after_month + "-" +
                        dayAdapter!!.getItemText(findViewById<WheelView>(R.id.wv_select_data_day).currentItem)!!.toString()
                RxBus.post(RxBusConstant.SELECT_DATA, text)
            }
        }
    }

    /**
     * Fits the day wheel to the selected year and month. curDay clamps the kept day: day 31 (index
     * 30) moving to April, which has 30 days, becomes index 29.
     */
    private fun updateDays(year: WheelView, month: WheelView, day: WheelView) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year.currentItem + 2002)
        calendar.set(Calendar.MONTH, month.currentItem)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.roll(Calendar.DAY_OF_MONTH, -1)
        val maxDays = calendar.get(Calendar.DAY_OF_MONTH)
        val curDay = Math.min(maxDays, day.currentItem + 1)

        // Current year, months capped at this month, and the current month selected: the days stop
        // at today and the wheel jumps to today.
        if (year.currentItem == yearAdapter!!.maxValue - 2002 && monthAdapter!!.maxValue == mCurMonth && month.currentItem == monthAdapter!!.maxValue - 1) {
            setAdapterAndIndex(day, dayAdapter!!, mCurDay, mCurDay - 1)
            return
        }
        // When the day range differs from the month length, rebuild the range and clamp to the
        // month length.
        if (dayAdapter!!.maxValue != maxDays)
            setAdapterAndIndex(day, dayAdapter!!, maxDays, curDay - 1)
    }

    /**
     * Caps or uncaps the month range when the year changes and sets the days to match. The
     * branches cover, in order: entering the current year, leaving it, and staying in it on an
     * earlier month or on the current month.
     */
    private fun updateMonths(year: WheelView, month: WheelView, day: WheelView) {
        val calendar = Calendar.getInstance()
        // yearAdapter.maxValue is this year, so that value minus 2002 is the current year's index.
        // This branch runs while the months are not yet capped at this month. A month past the
        // current one moves back to it; for example, August in a May year falls to index 4.
        if (year.currentItem == yearAdapter!!.maxValue - 2002 && monthAdapter!!.maxValue != mCurMonth) {
            if (month.currentItem >= mCurMonth - 1)
                setAdapterAndIndex(month, monthAdapter!!, mCurMonth, mCurMonth - 1)
            else
                setAdapterAndIndex(month, monthAdapter!!, mCurMonth, month.currentItem)
            if (month.currentItem == mCurMonth - 1) {
                setAdapterAndIndex(day, dayAdapter!!, mCurDay, mCurDay - 1)
                return
            }
            calendar.set(Calendar.YEAR, year.currentItem + 2002)
            calendar.set(Calendar.MONTH, month.currentItem)
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.roll(Calendar.DAY_OF_MONTH, -1)
            val maxDays = calendar.get(Calendar.DAY_OF_MONTH)
            setAdapterAndIndex(day, dayAdapter!!, maxDays, day.currentItem)
            return
        }
        // Another year is selected while the months are capped, so all 12 months are restored and
        // the wheel positions are kept.
        if (year.currentItem != yearAdapter!!.maxValue - 2002 && monthAdapter!!.maxValue != 12) {
            calendar.set(Calendar.YEAR, year.currentItem + 2002)
            calendar.set(Calendar.MONTH, month.currentItem)
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.roll(Calendar.DAY_OF_MONTH, -1)
            val maxDays = calendar.get(Calendar.DAY_OF_MONTH)
            setAdapterAndIndex(month, monthAdapter!!, 12, month.currentItem)
            setAdapterAndIndex(day, dayAdapter!!, maxDays, day.currentItem)
            return
        }
        if (year.currentItem == yearAdapter!!.maxValue - 2002 && monthAdapter!!.maxValue != 12 && month.currentItem != monthAdapter!!.maxValue - 1) {
            calendar.set(Calendar.YEAR, year.currentItem + 2002)
            calendar.set(Calendar.MONTH, month.currentItem)
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.roll(Calendar.DAY_OF_MONTH, -1)
            val maxDays = calendar.get(Calendar.DAY_OF_MONTH)
            setAdapterAndIndex(day, dayAdapter!!, maxDays, day.currentItem)
            return
        }
        // If mCurMonth is 12, the month range is never below 12, so none of these branches run and
        // only the updateDays call that follows adjusts the days.
        if (year.currentItem == yearAdapter!!.maxValue - 2002 && monthAdapter!!.maxValue != 12 && month.currentItem == monthAdapter!!.maxValue - 1) {
            setAdapterAndIndex(day, dayAdapter!!, mCurDay, mCurDay - 1)
        }
    }

    /**
     * Applies a new upper bound, for months as well as days, and reassigns the adapter so the
     * wheel redraws with the new range before moving to the index. The index must fall between 0
     * and the bound minus 1.
     */
    private fun setAdapterAndIndex(wheelView: WheelView, adapter: NumericWheelAdapter, maxDays: Int, index: Int, type: String? = null) {
        adapter.setMaxValue(maxDays)
        wheelView.viewAdapter = adapter
        adapter.setCurrentIndex(index)
        wheelView.currentItem = index
    }

    /**
     * Numeric wheel adapter whose construction also sets the starting index and applies maxValue
     * again.
     */
    inner class DateNumericAdapter(context: Context, minValue: Int, maxValue: Int, current: Int) : NumericWheelAdapter(context, minValue, maxValue) {

        override fun configureTextView(view: TextView) {
            super.configureTextView(view)
        }

        init {
            this.setCurrentIndex(current)
            this.setMaxValue(maxValue)
        }
    }
}
