/*
 * Supplies two fixed pages to a view pager: ScenesOrderServicingFragment at position 0 and
 * ScenesOrderFailFragment at position 1. Both are built once, when the adapter is created.
 */
package com.mibevel.rearviewmirror.ui.main.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.mibevel.rearviewmirror.ui.main.fragment.ScenesOrderFailFragment
import com.mibevel.rearviewmirror.ui.main.fragment.ScenesOrderServicingFragment

class ScenesOrderViewpagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    var fragments: MutableList<Fragment> = mutableListOf()

    init {
        fragments.add(ScenesOrderServicingFragment())
        fragments.add(ScenesOrderFailFragment())
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]   //得到子项Fragment
    }

    override fun getCount(): Int {
        // Must match the number of fragments added in init.
        return 2  //子项Fragment的个数
    }
}
