/*
 * Base for fragments: onAttach keeps the host as a BaseActivity, and onCreateView inflates
 * loadContentLayout's id into baseMainView. onViewCreated then calls process, so subclasses set up
 * views there. Resume and pause are reported to MobclickAgent using the stored host.
 */
package com.mibevel.rearviewmirror.base

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.umeng.analytics.MobclickAgent

/**
 * Fragment基类
 */
abstract class BaseFragment : Fragment() {

    var baseMainView: View? = null
    var baseActivity: BaseActivity? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the host activity does not extend BaseActivity.
        this.baseActivity = activity as BaseActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent, so the root's layout_ attributes are not resolved against
        // container.
        baseMainView = inflater.inflate(loadContentLayout(), null)
        return baseMainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        process(savedInstanceState)
    }

    /**
     * 加载布局
     */
    protected abstract fun loadContentLayout(): Int

    /**
     * 处理其他逻辑
     */
    protected abstract fun process(savedInstanceState: Bundle?)

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(baseActivity)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(baseActivity)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onDetach() {
        super.onDetach()
        // Kept while attached, so a view made again from the back stack still has it.
        baseActivity = null
    }




}
