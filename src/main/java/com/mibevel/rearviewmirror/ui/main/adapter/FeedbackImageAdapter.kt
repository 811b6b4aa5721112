/*
 * Shows feedback images and treats the last entry of mDatas as an "add image" placeholder, while
 * every earlier entry is a map holding a "url". convert draws the placeholder with no delete
 * button and draws real images with a delete button and a tap that opens ScalActivity on that
 * image. appendHasHead puts new images in front of the placeholder so it stays last, so mDatas
 * must already hold the placeholder before anything is appended.
 */
package com.mibevel.rearviewmirror.ui.main.adapter

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageView

import com.engine.sdk.utils.CollectionUtils
import com.engine.sdk.utils.adapter.base.ViewHolder
import com.engine.sdk.utils.adapter.wrapper.CommonAdapterForDataChange
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.ui.main.activity.ScalActivity
import com.mibevel.rearviewmirror.utils.GlideUtils

import org.mym.plog.PLog

class FeedbackImageAdapter(context: Context, layoutId: Int, datas: List<*>) : CommonAdapterForDataChange<Any>(context, layoutId, datas as MutableList<Any>?) {

    override fun convert(holder: ViewHolder, o: Any, position: Int) {
        var url= o as HashMap<*,*>
        var img_icon= holder.getView<ImageView>(R.id.img_icon)
        var img_delete = holder.getView<ImageView>(R.id.img_delete)

        // Clears any background left on a recycled view before the branch below sets its own.
        img_icon.setBackgroundResource(0)

        PLog.e("${(mDatas.size-1).toString()}")
        PLog.e(position.toString())
        // The last item is the "add image" placeholder
        if (position== mDatas.size-1){
            img_delete.visibility= View.INVISIBLE
            PLog.e(url["url"].toString())
            img_icon.setBackgroundResource(R.mipmap.icon_feedback_add)
            img_icon.isClickable=false
            img_icon.setImageResource(R.mipmap.icon_feedback_add)
        }else{
            img_delete.visibility= View.VISIBLE
            holder.setOnClickListener(R.id.img_delete,object :View.OnClickListener{
                override fun onClick(it: View) {
                    // Uses the holder's current adapter position, not the bound position, because
                    // earlier removals shift rows after binding.
                    remove(holder.adapterPosition)
                }

            })

            img_icon.isClickable=true
            img_icon.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View) {
                    // Scene transition animations need Lollipop or later, so on older devices the
                    // tap does nothing; the view's context must be an Activity for the cast.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        val intent= Intent(v.context,ScalActivity::class.java)

                        intent.putExtra("url",url["url"].toString())
                        v.context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(v.context as Activity, v, "sharedView").toBundle())

                    }
                }

            })
            PLog.e( url["url"].toString())
            GlideUtils.load(url["url"]as String, img_icon)
        }
    }

    public override fun appendHasHead(datas: MutableList<Any>) {
        if (CollectionUtils.isEmpty(datas)) {
            return
        }
        // Example: two images plus the placeholder give a size of 3; adding 2 inserts them at
        // index 2 and notifies 2 items starting from position 2.
        val positionStart = mDatas.size
        PLog.e(positionStart.toString())
        val itemCount = datas.size
        // Insert before the trailing placeholder item
        this.mDatas.addAll(mDatas.size-1, datas)
        if (positionStart > 0 && itemCount > 0) {
            PLog.empty()
            this.notifyItemRangeInserted(positionStart-1, itemCount)
        } else {
            PLog.empty()
            this.notifyDataSetChanged()
        }
    }



}
