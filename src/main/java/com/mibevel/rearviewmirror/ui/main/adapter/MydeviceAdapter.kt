/*
 * Lists the user's devices by name and shows a status label only on a row whose imei equals the
 * IMEI saved in Hawk.
 */
package com.mibevel.rearviewmirror.ui.main.adapter

import android.content.Context

import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.constant.PrefConstant
import com.orhanobut.hawk.Hawk

class MydeviceAdapter(context: Context?, layoutId: Int, datas: List<*>) : CommonAdapterForDataChange<Any>(context, layoutId, datas as MutableList<Any>?) {

    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        val hashMap = o as HashMap<String,String>
        holder.setText(R.id.tv_mydevic_content,hashMap["deviceName"])
        // Read on every bind, with "" as the default when nothing is stored, so a changed IMEI
        // shows the next time the rows are bound.
        var userimei =Hawk.get(PrefConstant.USER_IMEI,"")

        // Mark the device currently bound to this user
        if (userimei==hashMap["imei"]){
            holder.setVisible(R.id.tv_mydevic_status,true)
        }else{
            holder.setVisible(R.id.tv_mydevic_status,false)
        }


    }


}
