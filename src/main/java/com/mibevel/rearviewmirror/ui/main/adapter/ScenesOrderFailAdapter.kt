/*
 * Binds scene-order rows from maps of strings and opens a CallDialog from each row's contact
 * button; the same dialog is shared by all rows.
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

class ScenesOrderFailAdapter(context: Context?, layoutId: Int, datas: List<*>) : CommonAdapterForDataChange<Any>(context, layoutId, datas as MutableList<Any>?) {

    internal var context:Context? = context
    /**
     * Created on the first tap and reused for every row afterward; the adapter's context must be a
     * BaseActivity for that cast.
     */
    var callDialog: CallDialog?=null
    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        val hashMap = o as HashMap<String,String>

        val tv_scenes_order_contact = holder.getView<TextView>(R.id.tv_scenes_order_contact)
        tv_scenes_order_contact.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                if (callDialog==null){
                    callDialog= CallDialog(context as BaseActivity?,R.style.dl_center)
                }
                callDialog!!.show()
            }

        })
        holder.setText(R.id.tv_scenes_order_name,hashMap["opProductName"])
        holder.setText(R.id.tv_scenes_order_carno,hashMap["plate"])
        // startTime and endTime must hold at least 16 characters; only the first 16 are shown, and
        // a shorter or missing value makes substring throw.
        holder.setText(R.id.tv_scenes_order_date,hashMap["startTime"].toString().substring(0,16))
        holder.setText(R.id.tv_scenes_order_enddate,hashMap["endTime"].toString().substring(0,16))
        // Appends the yuan sign to the amount as given, so a missing key shows "null元".
        holder.setText(R.id.tv_scenes_order_total,hashMap["actualAmount"].toString()+"元")
    }
}
