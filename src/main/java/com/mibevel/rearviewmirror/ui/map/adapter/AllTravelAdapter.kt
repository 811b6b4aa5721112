/*
 * Binds one travel-record map to a list row. The row shows its end time as a date, its mileage and
 * driving duration through StringUtils.keepTwoDecimal, and its score as raw text.
 */
package com.mibevel.rearviewmirror.ui.map.adapter

import android.content.Context
import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.utils.StringUtils
import org.joda.time.DateTime

class AllTravelAdapter(context: Context, layoutId: Int, datas: List<HashMap<String, *>>) : CommonAdapterForDataChange<Any>(context, layoutId, datas) {
    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        val map: HashMap<String, Any> = o as HashMap<String, Any>
        // endTime must hold epoch milliseconds, because toLong throws on other text.
        val time = map["endTime"].toString()
        val dateTime = DateTime(time.toLong())
        holder.setText(R.id.tv_all_travel_date, dateTime.toString("yyyy-MM-dd HH:mm"))
        holder.setText(R.id.tv_all_travel_mileage, "行驶里程：" + StringUtils.keepTwoDecimal(map["travelMileage"].toString()) + "km")
        // drivingTime is in milliseconds and is divided by 3,600,000 to get hours. For example,
        // 5,400,000 becomes 1.5 before keepTwoDecimal formats it.
        holder.setText(R.id.tv_all_travel_duration, "行驶时长：" + StringUtils.keepTwoDecimal(map["drivingTime"].toString().toDouble()/(60*60*1000)) + "h")
        holder.setText(R.id.tv_all_travel_score,map["travelScore"].toString())
    }

}
