/*
 * Shows one pickup record as text and on a map. Location names, a creation timestamp and a status
 * come from the launching Intent's string extras and fill the text views. Start and end markers go
 * on an AMap MapView, and the camera is then animated to frame them. The MapView needs every
 * Activity lifecycle call passed on to it: onCreate inside process, and onResume, onPause,
 * onSaveInstanceState and onDestroy in the matching overrides.
 */
package com.mibevel.rearviewmirror.ui.map.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.base.StatusBarUtil
import kotlinx.android.synthetic.main.activity_wxpickup_detail.*
import org.joda.time.DateTime

class WXPickupDetailActivity : BaseActivity(), View.OnClickListener {

    override fun loadContentLayout() = R.layout.activity_wxpickup_detail

    override fun process(savedInstanceState: Bundle?) {
        StatusBarUtil.setColor(this, Color.WHITE)
        StatusBarUtil.setStatusBarLightMode(this)

        findViewById<ImageView>(R.id.img_wxpickup_detail_back).setOnClickListener(this)

        // MapView.onCreate has to run before the map is read on the next line, and it restores any
        // state saved by onSaveInstanceState.
        mapv_wxpickup_detail.onCreate(savedInstanceState)
        val aMap = mapv_wxpickup_detail.map
        tv_wxpickup_detail_start.text = intent.getStringExtra("ownerLocation")
        tv_wxpickup_detail_end.text = intent.getStringExtra("friendLocation")
        val time = intent.getStringExtra("createTime").toString()
        // createTime is expected to be epoch milliseconds written as a string. toLong throws on
        // any other text. Joda formats the time in the device's default time zone.
        val dateTime = DateTime(time.toLong())
        tv_wxpickup_detail_time.text = dateTime.toString("yyyy-MM-dd HH:mm")
        tv_wxpickup_detail_status.text = intent.getStringExtra("status")

        // Fit the camera to whichever of the start and end points are present
        val boundsBuilder = LatLngBounds.Builder()
        if (!intent.getStringExtra("startLatitude").isNullOrBlank()) {
            val startLatLng = LatLng(intent.getStringExtra("startLatitude").toDouble(), intent.getStringExtra("startLongitude").toDouble())
            drawStart(startLatLng, intent.getStringExtra("ownerLocation"))
            boundsBuilder.include(startLatLng)
        }

        if (!intent.getStringExtra("endLatitude").isNullOrBlank()) {
            val endLatLng = LatLng(intent.getStringExtra("endLatitude").toDouble(), intent.getStringExtra("endLongitude").toDouble())
            drawEnd(endLatLng, intent.getStringExtra("friendLocation"))
            boundsBuilder.include(endLatLng)
        }
        // The padding is in pixels, ordered left, right, top, bottom, so the framed points sit
        // higher on the screen. The safe call skips the animation when the map is null.
        aMap?.animateCamera(CameraUpdateFactory
                .newLatLngBoundsRect(boundsBuilder.build(), 250, 250, 250, 500))

    }

    /**
     * The marker's snippet carries the address text. The marker is draggable and lies flat on the
     * map. drawEnd differs only in its icon resource.
     */
    private fun drawStart(latLng: LatLng, address: String) {
        val markerOption = MarkerOptions()
        markerOption.position(latLng)
        markerOption.snippet(address)
        markerOption.draggable(true)
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                .decodeResource(resources, R.mipmap.icon_wxpickup_detail_start)))
        // 将Marker设置为贴地显示，可以双指下拉地图查看效果
        markerOption.setFlat(true)//设置marker平贴地图效果
        mapv_wxpickup_detail.map.addMarker(markerOption)
    }

    private fun drawEnd(latLng: LatLng, address: String) {
        val markerOption = MarkerOptions()
        markerOption.position(latLng)
        markerOption.snippet(address)
        markerOption.draggable(true)
        markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                .decodeResource(resources, R.mipmap.icon_wxpickup_detail_end)))
        // 将Marker设置为贴地显示，可以双指下拉地图查看效果
        markerOption.setFlat(true)//设置marker平贴地图效果
        mapv_wxpickup_detail.map.addMarker(markerOption)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapv_wxpickup_detail.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mapv_wxpickup_detail.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapv_wxpickup_detail.onPause()
    }

    /**
     * Writing the map's state into outState lets the onCreate call in process restore it after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapv_wxpickup_detail.onSaveInstanceState(outState)
    }


    /**
     * 到app信息页设置权限
     */
    private fun startAppSettings() {
        try {
            // Opens the system app-details screen for this package through a "package:" URI. Any
            // failure is only printed.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    override fun onClick(v: View?) {
        // Only the back image registers this listener, and it closes the screen. Any other id does
        // nothing.
        when (v?.id) {
            R.id.img_wxpickup_detail_back -> finish()
        }
    }


}
