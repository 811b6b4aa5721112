/*
 * Shows one logo per row, taking each row's image from a map of resource ids.
 */
package com.mibevel.rearviewmirror.ui.main.adapter

import android.content.Context

import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R

class CreditcardApplyAdapter(context: Context, layoutId: Int, datas: List<*>) : CommonAdapterForDataChange<Any>(context, layoutId, datas as MutableList<Any>?) {

    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        val hashMap = o as HashMap<String,Int>

        // The "res" entry must hold a drawable resource id; a missing key makes the cast throw.
        holder.setImageResource(R.id.img_creditcard_apply_logo,hashMap["res"] as Int)



    }
}
