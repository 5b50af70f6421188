package com.lanvilia.alone.web

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.MainActivity

/**
 * Shows a web page under its title. The opener learns in onActivityResult, with its request
 * code, that the page was closed.
 */
class WebActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(TITLE)
        setContentView(WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra(URL) ?: "")
        })
        setResult(RESULT_OK)
    }

    companion object {
        private const val URL = "url"
        private const val TITLE = "title"

        /** Without an activity to return to, nothing opens. */
        fun start(activity: MainActivity?, requestCode: Int, url: String, title: String) {
            activity?.runOnUiThread {
                activity.startActivityForResult(
                    Intent(activity, WebActivity::class.java).putExtra(URL, url).putExtra(TITLE, title), requestCode
                )
            }
        }
    }
}
