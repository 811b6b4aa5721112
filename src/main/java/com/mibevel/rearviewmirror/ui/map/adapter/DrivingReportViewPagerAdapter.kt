/*
 * Supplies a ViewPager with a weekly report page and then a monthly report page.
 */
package com.mibevel.rearviewmirror.ui.map.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.mibevel.rearviewmirror.ui.map.fragment.DrivingReportMonthFragment
import com.mibevel.rearviewmirror.ui.map.fragment.DrivingReportWeekFragment

class DrivingReportViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    var fragments: MutableList<Fragment> = mutableListOf()

    /**
     * Both fragments are created once, here, and the same instances are returned on every getItem
     * call.
     */
    init {
        fragments.add(DrivingReportWeekFragment())
        fragments.add(DrivingReportMonthFragment())
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
       // The count of 2 matches the two fragments added in init: position 0 is the week page and
       // position 1 is the month page.
       return 2
    }

}
