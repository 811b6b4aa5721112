/*
 * Non-cancellable progress dialog that downloads url with RxDownload, saves it as mibevel.apk and
 * shows progress both in its own views and in a system notification. onCreate builds three things:
 * the RxDownload instance, the DownloadController that wraps the status text, and the notification
 * builder. show then sizes the window and gives the controller a callback that sends start, pause
 * and install requests to start, pause and installApk. start fills the single subscription field,
 * which pause and dismiss unsubscribe. On completion the dialog sets the Completed state and posts
 * INSTALL_APK on RxBus instead of installing anything itself.
 */
package com.mibevel.rearviewmirror.ui.main.widget.dialog

import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.engine.sdk.utils.DipUtil
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.constant.RxBusConstant
import com.wtuadn.rxbus.RxBus
import org.mym.plog.PLog
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import zlc.season.rxdownload.RxDownload
import zlc.season.rxdownload.entity.DownloadStatus
import zlc.season.rxdownload.function.Utils

class DownLoadDialog : Dialog {
    private var mContext: AppCompatActivity?=null

    /**
     * Set in initNotification. Every update uses notification id 0, so progress replaces a single
     * entry instead of adding new ones.
     */
    internal var notificationManager: NotificationManager?=null
    private var builder: NotificationCompat.Builder?=null
    //下载保存的文件名
    private val saveName="mibevel.apk"
    //RxDownload的下载对象
    private var mRxDownload: RxDownload? = null
    //下载状态控制器
    private var mDownloadController: DownloadController?=null
    //下载路径
    private val defaultPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
    //下载订阅
    private var subscription:Subscription?=null

     /**
      * Download address. Only the three-argument constructor sets it, so with the one-argument
      * constructor it stays empty unless it is assigned before a download starts.
      */
     var url="";

    constructor(context: AppCompatActivity) : super(context) {
        mContext = context
    }

    constructor(context: AppCompatActivity, themeResId: Int,urls:String) : super(context, themeResId) {//传入主题样式文件
        mContext = context
        url=urls
    }

    override fun onCreate(saveInstanceState: Bundle?){
        super.onCreate(saveInstanceState)
        setContentView(R.layout.dialog_download_progress)
        // Together these stop outside touches and the back key from closing the dialog, so it only
        // goes away through dismiss.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Starts with 2 threads here; start reconfigures the instance to 10 threads and 10 retries
        // before each download.
        mRxDownload= RxDownload.getInstance().maxThread(2).context(mContext)
        mDownloadController=DownloadController(findViewById<TextView>(R.id.tv_download_status))
        // Normal is the state before any download has been requested.
        mDownloadController!!.setState(DownloadController.Normal())
        initNotification()
    }

    /**
     * super.show() runs onCreate on the first show, so the controller and views exist before the
     * window code and the callback below use them.
     */
    override fun show(){
        //设置dialog 可完全显示
        super.show()
        val dialogWindow = this.window
        val lp = dialogWindow!!.attributes
        lp.gravity = Gravity.CENTER
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.decorView.setPadding(DipUtil.dipToPixels(mContext, 10), 0, DipUtil.dipToPixels(mContext, 10), 0)
        window!!.attributes = lp
        // The callback is registered again on every call to show.
        mDownloadController!!.handleClick(object : DownloadController.Callback {
            override fun startDownload() {
                start()
            }

            override fun pauseDownload() {
                pause()
            }

            override fun cancelDownload() {
            }
            override fun install() {
                installApk()
            }
        })
    }

    /**
     * Unsubscribing after the dialog closes stops progress from being delivered to its views.
     */
    override fun dismiss() {
        super.dismiss()
        Utils.unSubscribe(subscription)
    }

    private fun initNotification(){
        notificationManager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        builder = NotificationCompat.Builder(mContext)
        builder!!.setSmallIcon(R.mipmap.icon_logo)
    }

    private fun start() {
        // Started is set before the request is made, so the controller reflects the click at once.
        mDownloadController?.setState(DownloadController.Started())
        //开始下载
        subscription = mRxDownload!!.maxThread(10).maxRetryCount(10)
                .download(url, saveName, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<DownloadStatus>() {
                    // Counts onNext calls so that the notification is refreshed only on every
                    // sixth update. For example, calls 6, 12 and 18 notify, and all other calls
                    // only update the dialog's views.
                    internal var anInt=0
                    public override fun onNext(status: DownloadStatus?) {
                        PLog.empty()
                        anInt++
                        if(anInt%6==0) {//每6次进度更新一次通知
                            builder!!.setContentText("" + status!!.percent)
                                    .setContentTitle(status.formatStatusString)
                                    .setProgress(status.totalSize.toInt(), status.downloadSize.toInt(), false);
                            notificationManager!!.notify(0, builder!!.build());
                        }
                        val mDownloadPb = findViewById<ProgressBar>(R.id.pg_download)
                        // Chunked transfers give no total size, so for them the bar switches to
                        // indeterminate.
                        mDownloadPb.setIndeterminate(status!!.isChunked)
                        findViewById<ProgressBar>(R.id.pg_download).max = status.totalSize.toInt()
                        findViewById<ProgressBar>(R.id.pg_download).progress = status.downloadSize.toInt()
                        findViewById<TextView>(R.id.tv_download_percent).text = status.percent
                        findViewById<TextView>(R.id.tv_download_size).text = status.formatStatusString
                    }

                    public override fun onCompleted() {
                        mDownloadController!!.setState(DownloadController.Completed())
                        // A progress of 0 with max 0 and not indeterminate removes the progress
                        // bar from the notification once the download ends.
                        builder!!.setProgress(0,0,false);
                        notificationManager!!.notify(0, builder!!.build());
                        //完成响应动作.安装
                        installApk()
                    }

                    public override fun onError(e: Throwable) {
                        // Any error moves the controller to Paused, the same state a manual pause
                        // uses.
                        mDownloadController!!.setState(DownloadController.Paused())
                    }
                })
    }

    private fun pause() {
        mDownloadController!!.setState(DownloadController.Paused())
        // The state is set first, then the subscription is ended, which stops further progress
        // updates.
        Utils.unSubscribe(subscription)
    }

    private fun installApk(){
        PLog.empty()
        // Installing is left to whatever subscribes to INSTALL_APK. This method runs both when the
        // download completes and when the controller's install callback fires.
        RxBus.post(RxBusConstant.INSTALL_APK, "SUCCESS")
    }

}
