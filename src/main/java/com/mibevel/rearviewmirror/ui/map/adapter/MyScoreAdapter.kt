/*
 * Binds one points-detail map to a list row. It writes the point amount with a sign and a label
 * for where the points came from.
 */
package com.mibevel.rearviewmirror.ui.map.adapter

import android.content.Context
import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R

class MyScoreAdapter(context: Context, layoutId: Int, datas: List<HashMap<String, *>>) : CommonAdapterForDataChange<Any>(context, layoutId, datas) {


    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        val map: HashMap<String, Any> = o as HashMap<String, Any>
        // A detailType of "1" gets a "+" prefix and any other value gets "-". For example,
        // pointsAvailable 5 with detailType "2" shows "-5".
        if(map["detailType"].toString()=="1") {
            holder.setText(R.id.tv_my_scores_publish, "+" + map["pointsAvailable"])
        }else{
            holder.setText(R.id.tv_my_scores_publish, "-" + map["pointsAvailable"])
        }
        // Sources "1", "2" and "3" map to sign-in, share and exchange. Any other value sets no
        // source text in this call.
        if (map["source"].toString()=="1"){
            holder.setText(R.id.tv_my_scores_source,"签到")
        }else if (map["source"].toString()=="2"){
            holder.setText(R.id.tv_my_scores_source,"分享")
        }else if (map["source"].toString()=="3"){
            holder.setText(R.id.tv_my_scores_source,"兑换")
        }
    }

}
