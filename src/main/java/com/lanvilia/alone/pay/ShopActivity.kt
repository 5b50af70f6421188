package com.lanvilia.alone.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.engine.openglesengine.base.JSCallback
import com.lanvilia.alone.R
import org.json.JSONObject

/**
 * The platform shop screen. When it closes, the script that opened it is answered {} through
 * the callback it was given; a newer opening replaces a callback still waiting.
 */
class ShopActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.shop_title)
        setContentView(Button(this).apply {
            setText(R.string.shop_close)
            setOnClickListener { finish() }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            callback?.callback(JSONObject())
            callback = null
        }
    }

    companion object {
        @Volatile
        private var callback: JSCallback? = null

        fun start(activity: Activity, callback: JSCallback?) {
            this.callback = callback
            activity.runOnUiThread { activity.startActivity(Intent(activity, ShopActivity::class.java)) }
        }
    }
}
