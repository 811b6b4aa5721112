/*
 * Binds scene-order rows from maps of strings, showing the product name, plate, start and end
 * times and amount, with a contact button that opens a CallDialog.
 */
package com.mibevel.rearviewmirror.ui.main.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.ui.main.widget.dialog.CallDialog

class ScenesOrderServicingAdapter(context: Context?, layoutId: Int, datas: List<*>) : CommonAdapterForDataChange<Any>(context, layoutId, datas as MutableList<Any>?) {


    internal var context:Context? = context
    /**
     * Built on the first contact tap and then shared by every row of this adapter; context must be
     * a BaseActivity.
     */
    var callDialog:CallDialog?=null
    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        val hashMap = o as HashMap<String,String>

        holder.setText(R.id.tv_scenes_order_name,hashMap["opProductName"])
        holder.setText(R.id.tv_scenes_order_carno,hashMap["plate"])
        // Cuts each timestamp to its first 16 characters, so both times must be at least that long
        // or substring throws.
        holder.setText(R.id.tv_scenes_order_date,hashMap["startTime"].toString().substring(0,16))
        holder.setText(R.id.tv_scenes_order_enddate,hashMap["endTime"].toString().substring(0,16))
        holder.setText(R.id.tv_scenes_order_total,hashMap["actualAmount"].toString()+"元")

        val tv_scenes_order_contact = holder.getView<TextView>(R.id.tv_scenes_order_contact)
        // The listener is set again on each bind, so a recycled row always opens the same
        // adapter-wide dialog.
        tv_scenes_order_contact.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                if (callDialog==null){
                    callDialog= CallDialog(context as BaseActivity?,R.style.dl_center)
                }
                callDialog!!.show()
            }

        })


    }
}
