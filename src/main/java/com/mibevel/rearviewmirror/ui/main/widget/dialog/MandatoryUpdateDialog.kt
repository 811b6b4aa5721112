/*
 * Prompts the user to update, optionally as a forced update. The caller sets isMandatoryUpdate and
 * the download URL before showing the dialog. onCreate reads the flag once to block back-press and
 * outside-touch cancelling. onClick either hands off to a DownLoadDialog or closes. When the flag
 * is true, the close icon also finishes the host activity.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity

//强制更新dialog
class MandatoryUpdateDialog : Dialog, View.OnClickListener {

   private lateinit var mContext: BaseActivity
    /**
     * Read with !! in onCreate and onClick, so it must hold true or false. Changing it after
     * onCreate only affects the close icon, because the cancel settings were already applied.
     */
    var isMandatoryUpdate: Boolean? = false
    /**
     * Must be set through setDownloadUrl before the update button is tapped, since onClick passes
     * it on with !!.
     */
    private var downloadUrl: String? = null

    constructor(context: BaseActivity) : super(context) {
        mContext = context
    }

    constructor(context: BaseActivity, themeResId: Int) : super(context, themeResId) {
        mContext = context
    }

    fun setDownloadUrl(downloadUrl: String) {
        this.downloadUrl = downloadUrl
    }

    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        setContentView(R.layout.dialog_mandatory_update)

        findViewById<ImageView>(R.id.img_update_now_version_cancle).setOnClickListener(this)
        findViewById<Button>(R.id.btn_mandatory_update).setOnClickListener(this)

        if (isMandatoryUpdate!!){
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        val window = window!!
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.width = width
        lp.height = height
        window.decorView.setPadding(DipUtil.dipToPixels(mContext, 40), 0, DipUtil.dipToPixels(mContext, 20), 0)
        window.attributes = lp
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_mandatory_update -> {
                // DownLoadDialog takes an AppCompatActivity, so the stored BaseActivity is cast.
                // The new dialog is shown before this one is dismissed.
                val downLoadDialog = DownLoadDialog(mContext as AppCompatActivity, R.style.dl_undismiss, downloadUrl!!)
                downLoadDialog.show()
                dismiss()
            }
            R.id.img_update_now_version_cancle -> {
                dismiss()
                if (isMandatoryUpdate!!) mContext.finish()
            }
        }
    }
}
