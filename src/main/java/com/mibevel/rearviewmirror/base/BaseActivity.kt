/*
 * Base for activities: onCreate sets the layout id from loadContentLayout and then calls process,
 * so subclasses do their setup there once views exist. Resume and pause are reported to
 * MobclickAgent. A companion helper rescales an activity's display metrics so the design width
 * spans the screen width. It keeps the original density pair in static state shared by all
 * activities.
 */
package com.mibevel.rearviewmirror.base

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.engine.sdk.utils.ScreenUtils
import com.umeng.analytics.MobclickAgent

/**
 * Activity基类
 */
abstract class BaseActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before the layout and process run, so subclass code that reads activity during
        // setup sees this instance.
        activity = this
        setContentView(loadContentLayout())
        // Runs after setContentView, so views from the layout can already be looked up here.
        process(savedInstanceState)
    }

    override fun finish() {
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }


    /**
     * 加载布局
     */
    protected abstract fun loadContentLayout(): Int

    /**
     * 处理其他逻辑
     */
    protected abstract fun process(savedInstanceState: Bundle?)

    /**
     * Null until onCreate assigns it.
     */
    var activity: BaseActivity? = null

    companion object {

        /**
         * Zero means the originals are not yet captured, so the first setCustomDensity call stores
         * them and registers the callback only once.
         */
        private var sNoncompatDensity: Float = 0.toFloat()
        private var sNoncompatScaledDensity: Float = 0.toFloat()

        /**
         * 按设计图宽度调整Activity的屏幕密度
         */
        private fun setCustomDensity(activity: Activity, application: Application, designWidthPx: Int) {
            val appDisplayMetrics = application.resources.displayMetrics
            if (sNoncompatDensity == 0f) {
                sNoncompatDensity = appDisplayMetrics.density
                sNoncompatScaledDensity = appDisplayMetrics.scaledDensity
                application.registerComponentCallbacks(object : ComponentCallbacks {
                    override fun onConfigurationChanged(newConfig: Configuration?) {
                        // After a font size change the base scaled density is read again, so later
                        // calls keep the user's new font ratio.
                        if (newConfig != null && newConfig.fontScale > 0) {
                            sNoncompatScaledDensity = application.resources.displayMetrics.scaledDensity
                        }
                    }

                    override fun onLowMemory() {

                    }
                })
            }
            /** 用设计图宽度折算dp，1px=1dp**/
            val px = appDisplayMetrics.widthPixels.toFloat()
            // Example: a 1080 px wide screen with a design width of 360 gives targetDensity 3.0
            // and densityDpi 480. With original density 2.0 and scaledDensity 2.4, the scaled
            // density becomes 3.6.
            val targetDensity: Float = px / designWidthPx
            val targetScaledDensity = targetDensity * (sNoncompatScaledDensity / sNoncompatDensity)
            val targetDensityDpi = (160 * targetDensity).toInt()

            ScreenUtils.setDensity(targetDensity)
            ScreenUtils.setScaledDensity(targetScaledDensity)

            // Only the activity's metrics are changed, so the application metrics still hold the
            // values read above on later calls.
            val activityDisplayMetrics = activity.resources.displayMetrics
            activityDisplayMetrics.density = targetDensity
            activityDisplayMetrics.scaledDensity = targetScaledDensity
            activityDisplayMetrics.densityDpi = targetDensityDpi
        }
    }
}
