/*
 * Fills a search-suggestion row with the name and address of one AMap input Tip.
 */
package com.mibevel.rearviewmirror.ui.map.adapter

import android.content.Context
import com.amap.api.services.help.Tip
import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R

class SearchAddressAdapter(context: Context, layoutId: Int, datas: List<Tip>) : CommonAdapterForDataChange<Any>(context, layoutId, datas) {

    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        // Every item must be a Tip. Any other type makes this cast throw ClassCastException.
        val tip = o as Tip
        holder.setText(R.id.tv_search_address_point, tip.name)
        holder.setText(R.id.tv_search_address_address, tip.address)
    }

}
