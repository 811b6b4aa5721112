/*
 * Binds header entries from HomeBean objects: it draws the bean's icon resource as the background
 * of the icon view, shows its name as text, and shows a red dot whose visibility follows
 * show_redpoint.
 */
package com.mibevel.rearviewmirror.ui.main.adapter

import android.view.View
import android.widget.ImageView

import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.ui.main.bean.HomeBean

class HomeHeadAdapter(context: BaseActivity?, layoutId: Int, datas: List<HomeBean>) : CommonAdapterForDataChange<HomeBean>(context, layoutId, datas) {



    internal var context:BaseActivity? = context


    override fun convert(holder: ViewHolder, o: HomeBean, position: Int) {

        var homeBean =o
        var img_home_head_icon= holder.getView<ImageView>(R.id.img_home_head_icon)
        var img_red_point= holder.getView<ImageView>(R.id.img_message_redpoint)
        img_home_head_icon.setBackgroundResource(homeBean.icon)

        holder.setText(R.id.tv_home_head_name,homeBean.name)
        if (homeBean.show_redpoint){
            img_red_point.visibility= View.VISIBLE
        }else{
            // INVISIBLE rather than GONE keeps the dot's space, so the row layout stays the same
            // whether or not the dot shows.
            img_red_point.visibility= View.INVISIBLE
        }
    }


}
