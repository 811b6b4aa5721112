/*
 * Shows one image full screen: process loads the "url" intent extra into the imageView through
 * GlideUtils and makes the image itself the close button.
 */
package com.mibevel.rearviewmirror.ui.main.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.app.ActivityCompat

import com.mibevel.rearviewmirror.R
import com.mibevel.rearviewmirror.base.BaseActivity
import com.mibevel.rearviewmirror.utils.GlideUtils

class ScalActivity : BaseActivity(), View.OnClickListener {
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imageView ->{
                // Plays any shared element return transition before closing, where the platform
                // supports it.
                ActivityCompat.finishAfterTransition(this)
            }
        }
    }

    override fun loadContentLayout(): Int {
        return R.layout.activity_scal
    }

    override fun process(savedInstanceState: Bundle?) {
        val filepath = intent.getStringExtra("url")
        GlideUtils.load(filepath, findViewById(R.id.imageView))
        findViewById<ImageView>(R.id.imageView).setOnClickListener(this)
    }

}
