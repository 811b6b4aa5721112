/*
 * Shows scene orders in two pages kept in step with two radio buttons: swiping a page checks the
 * matching button, and checking a button moves the pager. An indicator line under the tabs slides
 * with the scroll offset.
 */
package com.mibevel.rearviewmirror.ui.main.activity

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
import com.mibevel.rearviewmirror.ui.main.adapter.ScenesOrderViewpagerAdapter

import org.mym.plog.PLog

class ScenesOrderActivity : BaseActivity(), View.OnClickListener,
    ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Where the last indicator animation ended, in pixels, so the next one starts from there.
     */
    private var fromX = 0
    override fun loadContentLayout(): Int {
        PLog.empty()
        return R.layout.activity_scenes_order
    }

    override fun process(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.img_scenes_order_back).setOnClickListener(this)
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)
        val scenesOrderViewpagerAdapter = ScenesOrderViewpagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.vpg_scenes_order).adapter = scenesOrderViewpagerAdapter
        findViewById<ViewPager>(R.id.vpg_scenes_order).addOnPageChangeListener(this)
        findViewById<RadioGroup>(R.id.rgp_scenes_order).setOnCheckedChangeListener(this)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_scenes_order_back -> {
                finish()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // The offset is twice the line's width per page; with a width of 100, position 0 at offset
        // 0.5 gives a toX of 100, and page 1 fully shown gives 200.
        val toX =
            ((position + positionOffset) * findViewById<View>(R.id.v_scenes_order_line).width).toInt() * 2
        val translateAnimation = TranslateAnimation(fromX.toFloat(), toX.toFloat(), 0.0f, 0.0f)
        translateAnimation.duration = 200
        // fillAfter keeps the line at toX after the animation ends instead of jumping back.
        translateAnimation.fillAfter = true
        fromX = toX
        findViewById<View>(R.id.v_scenes_order_line).startAnimation(translateAnimation)
    }

    override fun onPageSelected(position: Int) {
        val radioButton =
            findViewById<RadioGroup>(R.id.rgp_scenes_order).getChildAt(position) as RadioButton
        radioButton.isChecked = true
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Only the servicing and fail buttons are mapped, to pages 0 and 1; any other id leaves
        // the pager as it is.
        when (checkedId) {
            R.id.rbtn_scenes_order_servicing -> {
                findViewById<ViewPager>(R.id.vpg_scenes_order).currentItem = 0
            }
            R.id.rbtn_scenes_order_fail -> {
                findViewById<ViewPager>(R.id.vpg_scenes_order).currentItem = 1
            }
        }
    }
}
