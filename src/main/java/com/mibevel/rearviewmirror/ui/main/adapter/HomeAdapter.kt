/*
 * Binds home-screen rows from maps of strings: "image" is a URL that GlideUtils loads into the
 * icon, and "name" and "description" fill the two text views.
 */
package com.mibevel.rearviewmirror.ui.main.adapter

import android.widget.ImageView

import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.utils.GlideUtils

class HomeAdapter(context: BaseActivity?, layoutId: Int, datas: List<*>) : CommonAdapterForDataChange<Any>(context, layoutId, datas as MutableList<Any>?) {

    internal var context:BaseActivity? = context

    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        var homeBean:HashMap<String,String> = o as HashMap<String,String>
        var img_main_home_icon:ImageView = holder.getView(R.id.img_main_home_icon)

        // Resets the icon background to transparent so that a background left on a recycled view
        // does not show behind the loaded image.
        img_main_home_icon.setBackgroundResource(R.color.transparent)
        GlideUtils.load(homeBean["image"],img_main_home_icon)
        holder.setText(R.id.tv_main_home_name,homeBean["name"])
        holder.setText(R.id.tv_main_home_content,homeBean["description"])

    }
}
