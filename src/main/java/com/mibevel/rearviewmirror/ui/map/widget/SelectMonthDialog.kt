/*
 * Shows a bottom-anchored, full-width dialog with two wheels for picking a year and a month, and
 * posts the chosen month on RxBus when confirmed. Each show() rebuilds both wheel adapters from
 * the current calendar and from the `date` text, so `date` must be set before showing. Wheel
 * listeners are registered only on the first build, guarded by listenersAdded. Turning either
 * wheel calls updateMonths, which caps the month wheel at the current month for the current year
 * and restores twelve months for other years. When scrolling stops, setTextviewSize recolours the
 * items to mark the selected one.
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

class SelectMonthDialog(private val mContext: Activity, themeResId: Int) : Dialog(mContext, themeResId), View.OnClickListener {

    var flag = 0
    private var yearAdapter: DateNumericAdapter? = null
    private var monthAdapter: DateNumericAdapter? = null

    /**
     * Set true after the first setAdapter call registers the wheel listeners, so later show()
     * calls do not stack duplicate listeners on the same wheels.
     */
    private var listenersAdded = false
    /**
     * The initial values of mCurYear and mCurMonth are overwritten in setAdapter before any
     * listener that reads them can run.
     */
    private var mCurYear = 80
    private var mCurMonth = 5
    /**
     * Must hold a year-month text that the "yyy-MM" pattern in setAdapter can parse; show() parses
     * it with no fallback.
     */
    var date = ""

    init {
        // 获取Dialog布局
        val contentView = mContext.layoutInflater.inflate(R.layout.dialog_select_month, null)
        // 将布局设置给Dialog
        setContentView(contentView)
        // 获取当前Activity所在的窗体
        val dialogWindow = this.window!!

        //设置窗口以底部对齐的方式显示在手机屏幕上
        dialogWindow.setGravity(Gravity.BOTTOM)

        //后者是补间动画
        dialogWindow.setWindowAnimations(R.style.dialogstyle)

        // 设置Dialog大小
        val params = dialogWindow.attributes
        params.x = 0
        params.y = -20
        val dm = mContext.resources
        // The dialog spans the full screen width.
        params.width = dm.displayMetrics.widthPixels

        // A measure spec of 0 means UNSPECIFIED, so measuredHeight is the layout's natural height
        // and the window is sized to fit the content exactly.
        contentView.measure(0, 0)   //控件的测量
        params.height = contentView.measuredHeight

        params.alpha = 9f
        dialogWindow.attributes = params

        // Both buttons route to onClick, which tells them apart by view id.
        findViewById<TextView>(R.id.tv_select_month_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_select_month_submit).setOnClickListener(this)
    }

    override fun show() {
        // Adapters are rebuilt before the window appears, so the wheels reflect today's date and
        // the current `date` value on every show.
        setAdapter()
        super.show()
    }

    private fun setAdapter() {
        val calendar = Calendar.getInstance()
        // 获取当前年
        mCurYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so March gives 2 + 1 = 3, a value in the range 1..12.
        mCurMonth = calendar.get(Calendar.MONTH) + 1

        //滚到当前选择的月
        val dtf = DateTimeFormat.forPattern("yyy-MM")
        val parseDateTime = DateTime.parse(date, dtf)
        // For example, "2019-03" is reformatted to "2019/03" and split into ["2019", "03"].
        val dateStr = parseDateTime.toString("yyyy/MM")
        val splits = dateStr.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val year = splits[0].toInt()
        // Year wheel items start at 2002, so 2019 maps to index 17.
        val curYear2index = year - 2002
        var curMonth = splits[1]
        // Only months 01 to 09 start with "0" and hold just that one zero, so the replace turns
        // "03" into "3" and leaves "10" to "12" untouched.
        if (curMonth.substring(0, 1) == "0") {
            curMonth = curMonth.replace("0", "")
        }
        val curMonthIndex = curMonth.toInt()
        // 设置年份的datapicker
        // 年份默认从2002年开始
        yearAdapter = DateNumericAdapter(mContext, 2002, mCurYear, 100)
        yearAdapter!!.setItemResource(R.layout.item_date)
        yearAdapter!!.setItemTextResource(R.id.tv_date)
        yearAdapter!!.setCurrentIndex(curYear2index)
        findViewById<WheelView>(R.id.wv_select_month_year).setViewAdapter(yearAdapter)
        findViewById<WheelView>(R.id.wv_select_month_year).currentItem = curYear2index
        if (!listenersAdded) {
        findViewById<WheelView>(R.id.wv_select_month_year).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                // Keeps the adapter's index in step with the wheel before the month range is
                // checked against the new year.
                yearAdapter!!.setCurrentIndex(wheel.currentItem)
                updateMonths(findViewById<WheelView>(R.id.wv_select_month_year),
                        findViewById<WheelView>(R.id.wv_select_month_month))
            }
        })

        //滚轮滚动中的监听
        findViewById<WheelView>(R.id.wv_select_month_year).addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView) {

            }

            // The highlight is refreshed only when scrolling ends, not on every intermediate
            // change.
            override fun onScrollingFinished(wheel: WheelView) {
                yearAdapter!!.setCurrentIndex(wheel.currentItem)
                val curriteItemText = yearAdapter!!.getItemText(wheel.currentItem)
                setTextviewSize(curriteItemText as String, yearAdapter!!)
            }
        })
        }

        // 设置月份的datapicker
        // 如果是今年，则月份只显示到当月
        if (mCurYear == year) {
            monthAdapter = DateNumericAdapter(mContext, 1, mCurMonth, mCurMonth - 1)
            monthAdapter!!.setItemResource(R.layout.item_date)
            monthAdapter!!.setItemTextResource(R.id.tv_date)
            // The month index is the month value minus one; "2019-03" selects index 2, which
            // overrides the index passed to the constructor.
            monthAdapter!!.setCurrentIndex(curMonthIndex - 1)
            findViewById<WheelView>(R.id.wv_select_month_month).setViewAdapter(monthAdapter)
            findViewById<WheelView>(R.id.wv_select_month_month).currentItem = curMonthIndex - 1
        } else {
            monthAdapter = DateNumericAdapter(mContext, 1, 12, mCurMonth - 1)
            monthAdapter!!.setItemResource(R.layout.item_date)
            monthAdapter!!.setItemTextResource(R.id.tv_date)
            monthAdapter!!.setCurrentIndex(curMonthIndex - 1)
            findViewById<WheelView>(R.id.wv_select_month_month).setViewAdapter(monthAdapter)
            findViewById<WheelView>(R.id.wv_select_month_month).currentItem = curMonthIndex - 1
        }
        if (!listenersAdded) {
        findViewById<WheelView>(R.id.wv_select_month_month).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                monthAdapter!!.setCurrentIndex(wheel.currentItem)
                updateMonths(findViewById<WheelView>(R.id.wv_select_month_year),
                        findViewById<WheelView>(R.id.wv_select_month_month))

            }
        })

        //滚轮滚动中的监听
        findViewById<WheelView>(R.id.wv_select_month_month).addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView) {

            }

            override fun onScrollingFinished(wheel: WheelView) {
                monthAdapter!!.setCurrentIndex(wheel.currentItem)
                val curriteItemText = monthAdapter!!.getItemText(wheel.currentItem)
                setTextviewSize(curriteItemText as String, monthAdapter!!)
            }
        })
        listenersAdded = true
        }
    }

    /**
     * The final character of each item's text is dropped before comparing it with the selected
     * item's text. The match is drawn dark grey and every other item light grey, both at size 14.
     */
    fun setTextviewSize(curriteItemText: String, adapter: DateNumericAdapter) {
        val arrayList = adapter.arrayList
        val size = arrayList.size
        for (i in 0 until size) {
            // Every entry in the adapter's list must be a TextView, or this cast throws.
            val textvew = arrayList[i] as TextView
            var currentText = textvew.text.toString()
            currentText = currentText.substring(0, currentText.length - 1)
            if (curriteItemText == currentText) {
                textvew.setTextSize(14f)
                textvew.setTextColor(Color.parseColor("#4a4a4a"))
            } else {
                textvew.setTextColor(Color.parseColor("#b3b3b3"))
                textvew.setTextSize(14f)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_select_month_cancel -> dismiss()
            R.id.tv_select_month_submit -> {
                // The selection is read from the wheels after dismiss(); the dialog's views stay
                // reachable through findViewById.
                dismiss()
                // 获取选择的年
                val mCurYear1 = yearAdapter!!.getItemText(findViewById<WheelView>(R.id.wv_select_month_year).currentItem)!!.toString()
                // 获取选择的月份
                var mCurMonth1 = monthAdapter!!.getItemText(findViewById<WheelView>(R.id.wv_select_month_month).currentItem)!!.toString()

                // Single-digit months are zero-padded, so 3 becomes "03" and the posted text reads
                // "2019-03", the same shape as `date`.
                if (Integer.parseInt(mCurMonth1) < 10) {
                    mCurMonth1 = "0$mCurMonth1"
                }
                val selectResult = "$mCurYear1-$mCurMonth1"
                // Subscribers to SELECT_MONTH receive the "year-month" text; a cancel posts
                // nothing.
                RxBus.post(RxBusConstant.SELECT_MONTH, selectResult)
            }
        }
    }


    /**
     * The constructor applies the current index and maximum again on top of the base adapter's
     * setup.
     */
    inner class DateNumericAdapter(context: Context, minValue: Int, maxValue: Int, current: Int) : NumericWheelAdapter(context, minValue, maxValue) {

        init {
            setCurrentIndex(current)
            setMaxValue(maxValue)
        }

        override fun configureTextView(view: TextView) {
            super.configureTextView(view)
        }
    }


    /**
     * Limits the month wheel to the current month when the current year is selected,
     * and to 12 months for any other year.
     */
    private fun updateMonths(year: WheelView, month: WheelView) {
        val calendar = Calendar.getInstance()
        // This branch is taken when the last year item (the current year) is selected while the
        // month wheel still shows more than the current month. With mCurYear 2024, that is index
        // 22.
        if (year.currentItem == yearAdapter!!.maxValue - 2002 && monthAdapter!!.maxValue != mCurMonth) {
            // A selected month past the current month is pulled back to the current month; with
            // mCurMonth 5 and index 8, the index becomes 4.
            if (month.currentItem >= mCurMonth - 1) {
                setAdapterAndIndex(month, monthAdapter!!, mCurMonth, mCurMonth - 1)
            } else {
                setAdapterAndIndex(month, monthAdapter!!, mCurMonth, month.currentItem)
            }
            if (month.currentItem != mCurMonth - 1) {
                calendar.set(Calendar.YEAR, year.currentItem + 2002)
                calendar.set(Calendar.MONTH, month.currentItem)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.roll(Calendar.DATE, -1)
                calendar.get(Calendar.DAY_OF_MONTH)
            }
        } else {
            // This branch is taken when the user moves off the current year while the month wheel
            // is still capped. The full twelve months come back, and the same month index is kept.
            if (year.currentItem != yearAdapter!!.maxValue - 2002 && monthAdapter!!.maxValue != 12) {
                calendar.set(Calendar.YEAR, year.currentItem + 2002)
                calendar.set(Calendar.MONTH, month.currentItem)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.roll(Calendar.DATE, -1)
                calendar.get(Calendar.DAY_OF_MONTH)
                setAdapterAndIndex(month, monthAdapter!!, 12, month.currentItem)
            } else if (year.currentItem == yearAdapter!!.maxValue - 2002
                    && monthAdapter!!.maxValue != 12
                    && month.currentItem != monthAdapter!!.maxValue - 1) {
                calendar.set(Calendar.YEAR, year.currentItem + 2002)
                calendar.set(Calendar.MONTH, month.currentItem)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.roll(Calendar.DATE, -1)
                calendar.get(Calendar.DAY_OF_MONTH)
            } else if (year.currentItem == yearAdapter!!.maxValue - 2002
                    && monthAdapter!!.maxValue != 12
                    && month.currentItem == monthAdapter!!.maxValue - 1) {
                // last month of the current year is selected; nothing to update
            }
        }
    }

    private fun setAdapterAndIndex(wheelView: WheelView,
                                   adapter: NumericWheelAdapter,
                                   maxDays: Int,
                                   index: Int,
                                   type: String? = null) {
        // The new maximum is set before the adapter is handed to the wheel again, so the wheel
        // picks up the new item count. The index is set afterwards, on both the adapter and the
        // wheel, so the two stay in agreement.
        adapter.maxValue = maxDays
        wheelView.setViewAdapter(adapter)

        adapter.setCurrentIndex(index)
        wheelView.currentItem = index
    }
}
