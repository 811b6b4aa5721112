/*
 * Shows a wheel picker anchored to the bottom of the screen that lists the 99 calendar weeks
 * before the current one, then posts the chosen week on the RxBus under SELECT_WEEK. The
 * constructor inflates the layout, sizes the window and wires the two buttons. Each show()
 * rebuilds the week list from the current date and resets the wheel to its first entry. The wheel
 * listeners are attached only once and keep the adapter's current index in step with the wheel,
 * and submit reads that index.
 */
package com.mibevel.rearviewmirror.ui.map.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.engine.sdk.library.wheelview.OnWheelScrollListener
import com.engine.sdk.library.wheelview.WheelView
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.mibevel.rearviewmirror.ui.map.widget.internal.WeekWheelAdapter
import com.wtuadn.rxbus.RxBus
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants

/**
 * 自定义时间选择器
 */
class SelectWeekDialog(private val mContext: Activity, themeResId: Int) : Dialog(mContext, themeResId), View.OnClickListener {

    /**
     * Replaced by a new adapter on every show() and null before the first one, so submit and the
     * wheel listeners depend on show() having run.
     */
    private var weekWheelAdapter: WeekWheelAdapter<String>? = null
    var flag: Int = 0
    private var mCurYear = 80
    /**
     * Stops a second pair of changing and scrolling listeners from being added when the same
     * dialog is shown again.
     */
    private var wheelListenersAdded = false
    var date: String = ""

    init {
        // The inflated view is also passed to setWindow so that its measured height can size the
        // window.
        val view = mContext.layoutInflater.inflate(R.layout.dialog_select_week, null)
        this.setContentView(view)
        setWindow(view)
        initView(view)
    }

    private fun initView(view: View?) {
        this.findViewById<TextView>(R.id.tv_select_week_cancel)!!.setOnClickListener(this)
        this.findViewById<TextView>(R.id.tv_select_week_submit)!!.setOnClickListener(this)


    }

    private fun setWindow(view: View) {
        val dialogWindow = this.window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        dialogWindow.setWindowAnimations(R.style.dialogstyle)
        val lp = dialogWindow.attributes
        lp.x = 0
        lp.y = -20
        lp.width = mContext.resources.displayMetrics.widthPixels
        // measure(0, 0) passes UNSPECIFIED specs, so the view reports the natural height of its
        // content, which then becomes the window height.
        view.measure(0, 0)
        lp.height = view.measuredHeight
        lp.alpha = 9f
        dialogWindow.attributes = lp
    }


    /**
     * The list is rebuilt before super.show() so the weeks are counted back from the moment of
     * opening, not from when the dialog was constructed.
     */
    override fun show() {
        setAdapter()
        super.show()
    }

    private fun setAdapter() {
        val now = DateTime.now()
        // Joda weeks run Monday to Sunday, so these two values bound the current week.
        val monday = now.withDayOfWeek(DateTimeConstants.MONDAY)
        val sunday = now.withDayOfWeek(DateTimeConstants.SUNDAY)
        val weeks = ArrayList<String>()
        // Starting at 1 leaves out the current week: i = 1 gives the previous week's
        // Monday~Sunday, and i = 99 reaches 693 days back.
        for (i in 1..99) {
            val mondayDate = monday.minusDays(7 * i).toString("yyyy-MM-dd")
            val sundayDate = sunday.minusDays(7 * i).toString("yyyy-MM-dd")
            // Each entry reads "yyyy-MM-dd~yyyy-MM-dd", and this exact text is what submit posts.
            weeks.add(mondayDate.toString() + "~" +  sundayDate)
        }
        weekWheelAdapter = WeekWheelAdapter(mContext, weeks)
        weekWheelAdapter!!.setItemResource(R.layout.item_date)
        weekWheelAdapter!!.setItemTextResource(R.id.tv_date)
        // Index 0 matches currentItem 0, so submitting without scrolling returns the most recent
        // past week.
        weekWheelAdapter!!.setCurrentIndex(0)
        findViewById<WheelView>(R.id.wv_select_week_week).viewAdapter = weekWheelAdapter
        findViewById<WheelView>(R.id.wv_select_week_week).currentItem = 0
        // The listeners read the weekWheelAdapter field rather than a captured instance, so after
        // a later show() they act on the new adapter, and one set is enough.
        if (wheelListenersAdded) return
        wheelListenersAdded = true
        // Updates the index on every step of a scroll, so submit sees the right item even
        // mid-scroll.
        findViewById<WheelView>(R.id.wv_select_week_week).addChangingListener { wheel, _, _ ->
            weekWheelAdapter!!.setCurrentIndex(wheel.currentItem)
        }
        findViewById<WheelView>(R.id.wv_select_week_week).addScrollingListener(object : OnWheelScrollListener {
            override fun onScrollingStarted(wheel: WheelView) {

            }

            // When scrolling stops, the adapter index is synced again and the item colors are
            // restyled around the settled item.
            override fun onScrollingFinished(wheel: WheelView) {
                weekWheelAdapter!!.setCurrentIndex(wheel.currentItem)
                val curriteItemText = weekWheelAdapter!!.getItemText(wheel.currentItem) as String
                setTextviewSize(curriteItemText, weekWheelAdapter!!)
            }
        })
    }

    /**
     * Walks the adapter's arrayList, casting each entry to TextView and dropping the last
     * character of its text before comparing it with the selected item's text. The match gets the
     * darker color and the others the lighter one. All entries stay at 14sp.
     */
    fun setTextviewSize(curriteItemText: String, adapter: WeekWheelAdapter<String>) {
        val arrayList = adapter.arrayList
        var currentText: String
        var textvew: TextView
        for (i in arrayList.indices) {
            textvew = arrayList[i] as TextView
            currentText = textvew.text.toString()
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
            R.id.tv_select_week_cancel -> dismiss()
            // The dialog is dismissed first, then the item text at the adapter's current index is
            // posted as the selected week.
            R.id.tv_select_week_submit -> {
                dismiss()
                val data = weekWheelAdapter!!.getItemText(weekWheelAdapter!!.currentIndex)!!.toString()
                RxBus.post(RxBusConstant.SELECT_WEEK, data)
            }
        }
    }
}
