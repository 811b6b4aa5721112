/*
 * Binds message-center rows from maps of strings. It splits a millisecond timestamp into a date
 * and a time, shows an unread marker, and links the buy button to InsuranceActivity.
 */
package com.mibevel.rearviewmirror.ui.main.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.engine.sdk.utils.ActivityUtils
import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.ui.main.activity.InsuranceActivity

import org.joda.time.DateTime
import org.mym.plog.PLog

class MessageCenterAdapter(context: Context, layoutId: Int, datas: List<*>) : CommonAdapterForDataChange<Any>(context, layoutId, datas as MutableList<Any>?) {

    internal var context:Context = context


    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        val hashMap = o as HashMap<String,String>

        val listtime2006 = hashMap["createTime"]




        // createTime must be present and numeric: the !! throws on a missing key and toLong throws
        // on any other text. The value is read as epoch milliseconds in the default time zone.
        val dtLong = DateTime(listtime2006!!.toLong())
        val str = dtLong.toString("yyyy-MM-dd HH:mm")
        holder.setText(R.id.tv_message_center_content,hashMap["messageContent"])

        // The pattern yields 16 characters: 0 to 9 are the date, 10 is the space, and 11 to 15 are
        // hours and minutes.
        holder.setText(R.id.tv_message_center_day,str.substring(0, 10))
        holder.setText(R.id.tv_message_center_time,str.substring(11,16))

        val tv_message_center_buy = holder.getView<TextView>(R.id.tv_message_center_buy)
        val tv_message_center_isread = holder.getView<TextView>(R.id.tv_message_center_isread)

        // Only the exact string "0" counts as unread; any other value, or a missing key, hides the
        // marker.
        if (hashMap["isRead"]=="0"){
            PLog.empty()
            tv_message_center_isread.visibility= View.VISIBLE
        }else{
            PLog.empty()
            tv_message_center_isread.visibility= View.GONE
        }

        tv_message_center_buy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                ActivityUtils.startActivity(context, InsuranceActivity::class.java)

            }

        })



    }
}
