/*
 * Binds one pickup-record map to a list row. The row shows the creation date, the start and end
 * locations, and the status.
 */
package com.mibevel.rearviewmirror.ui.map.adapter

import android.content.Context
import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R
import org.joda.time.DateTime

class PickupRecordAdapter(context: Context, layoutId: Int, datas: List<HashMap<String, *>>) : CommonAdapterForDataChange<Any>(context, layoutId, datas) {
    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        val map: HashMap<String, Any> = o as java.util.HashMap<String, Any>
        val time = map["createTime"].toString()
        // createTime must be epoch milliseconds in string form. It is formatted in the device's
        // default time zone.
        val dateTime = DateTime(time.toLong())
        holder.setText(R.id.tv_pickup_record_date, dateTime.toString("yyyy-MM-dd HH:mm"))
        // The cast to String? lets a missing ownerLocation pass null to setText.
        holder.setText(R.id.tv_pickup_record_start, map["ownerLocation"] as String?)
        val endLocation: String? = map["friendLocation"] as String?
        if (endLocation.isNullOrBlank()) {
            holder.setText(R.id.tv_pickup_record_end, "未获取好友位置")
        } else {
            holder.setText(R.id.tv_pickup_record_end, map["friendLocation"] as String?)
        }
        holder.setText(R.id.tv_pickup_record_status, map["status"].toString())
    }

}
