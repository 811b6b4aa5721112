/*
 * Offers an optional update. The caller sets the download URL. onCreate sizes a centered window
 * inset by DipUtil.dipToPixels(mContext, 40) on both sides. The update button opens a
 * DownLoadDialog with that URL and then closes this dialog. Unlike MandatoryUpdateDialog, it stays
 * cancelable and never finishes the activity.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R

//软件更新dialog
class UpdateNowDialog : Dialog, View.OnClickListener {

    /**
     * Must be set through setDownloadUrl before the update button is tapped, since onClick passes
     * it on with !!.
     */
    private var downloadUrl: String? = null
   private lateinit var mContext: AppCompatActivity

    fun setDownloadUrl(downloadUrl: String) {
        this.downloadUrl = downloadUrl
    }

    constructor(context: AppCompatActivity) : super(context) {
        mContext = context
    }

    constructor(context: AppCompatActivity, themeResId: Int) : super(context, themeResId) {
        mContext = context
    }

    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        setContentView(R.layout.dialog_update_now)

        findViewById<Button>(R.id.btn_update_now_cancle).setOnClickListener(this)
        findViewById<Button>(R.id.btn_update_now_update).setOnClickListener(this)

        val window = window!!
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.width = width
        lp.height = height
        window.decorView.setPadding(DipUtil.dipToPixels(mContext, 40), 0, DipUtil.dipToPixels(mContext, 40), 0)
        window.attributes = lp
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // Cancel only closes the dialog; no flag here can end the activity.
            R.id.btn_update_now_cancle -> dismiss()
            R.id.btn_update_now_update -> {
                val downLoadDialog = DownLoadDialog(mContext, R.style.dl_undismiss, downloadUrl!!)
                // The download dialog is shown first, and this dialog is dismissed afterwards.
                downLoadDialog.show()
                dismiss()
            }
        }
    }
}
