/*
 * Shows the weekly and monthly driving-behaviour reports as two pages of a ViewPager, with radio
 * buttons as tabs and a line under them as the indicator. The pager and the radio group drive each
 * other. Selecting a page checks the radio button at the same index, and checking a button moves
 * the pager to page 0 or 1. While the pager scrolls, the indicator line is animated from its last
 * target to a new offset.
 */
package com.mibevel.rearviewmirror.ui.map.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import com.mibevel.rearviewmirror.ui.map.adapter.DrivingReportViewPagerAdapter
import org.mym.plog.PLog

/**
 * @description 驾驶行为报告（周月报）
 */
class DrivingReportActivity : BaseActivity(), View.OnClickListener, ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {
    /**
     * Where the previous indicator animation ended, so each new animation starts from there.
     */
    private var fromX = 0

    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_driving_report
    }

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        findViewById<ImageView>(R.id.img_driving_report_back).setOnClickListener(this)
        val adapter = DrivingReportViewPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.vpg_driving_report).adapter = adapter
        findViewById<ViewPager>(R.id.vpg_driving_report).addOnPageChangeListener(this)
        findViewById<RadioGroup>(R.id.rgp_driving_report).setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_driving_report_back -> finish()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // slide the tab indicator line along with the pager
        val toX = ((position + positionOffset) * findViewById<View>(R.id.v_driving_report_line)
                .width).toInt() * 2
        val animation = TranslateAnimation(fromX.toFloat(), toX.toFloat(), 0f, 0f)
        animation.duration = 200
        // Keeps the line at its end position once the 200 ms animation finishes, since the view
        // itself never moves.
        animation.fillAfter = true
        fromX = toX
        findViewById<View>(R.id.v_driving_report_line).startAnimation(animation)
    }

    /**
     * Relies on the radio group's children being in the same order as the pages.
     */
    override fun onPageSelected(position: Int) {
        (findViewById<RadioGroup>(R.id.rgp_driving_report).getChildAt(position) as RadioButton)
                .isChecked = true
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Any other checked id leaves the pager where it is.
        when (checkedId) {
            R.id.rbtn_driving_report_week -> {
                findViewById<ViewPager>(R.id.vpg_driving_report).currentItem = 0
            }
            R.id.rbtn_driving_report_month -> {
                findViewById<ViewPager>(R.id.vpg_driving_report).currentItem = 1
            }
        }
    }
}
