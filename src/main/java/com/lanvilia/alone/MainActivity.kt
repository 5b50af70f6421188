package com.lanvilia.alone

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.sal.SALLanviliaGameStart
import com.lanvilia.alone.util.ActivityExitUtil
import com.lanvilia.alone.util.DialogHelper

/**
 * The launcher: hosts the engine's view in a full-screen container and hands the activity's
 * events to the game start. The game is laid out at 1280x720, so it runs in landscape.
 */
class MainActivity : AppCompatActivity() {

    private var game: SALLanviliaGameStart? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        setContentView(container)
        applyFullScreen()
        AntiAddictionManager.init(this)
        game = SALLanviliaGameStart(this, container, 1280, 720)
        game?.start()
    }

    /** Hides the status and navigation bars; a swipe shows them for a moment. */
    @Suppress("DEPRECATION")
    fun applyFullScreen() = runOnUiThread {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }

    /** The welcome tip after login, shown on the first login of the day only. */
    fun checkWelcomeTips() = runOnUiThread {
        if (ActivityExitUtil.isFirstEntryToday()) {
            Toast.makeText(this, DialogHelper.getText("KEY_OF_WELCOME_TIPS"), Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        applyFullScreen()
        UmengAnalytics.onResume(this)
        game?.onResume()
    }

    override fun onPause() {
        super.onPause()
        UmengAnalytics.onPause(this)
        AntiAddictionManager.onActivityPaused(this)
        game?.onPause()
    }

    override fun onStop() {
        super.onStop()
        AntiAddictionManager.onActivityStopped(this)
    }

    override fun onDestroy() {
        AntiAddictionManager.onActivityDestroyed(this)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyFullScreen()
        AntiAddictionManager.onFocusChanged(hasFocus)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        game?.onActivityResult(requestCode, resultCode, data)
        AntiAddictionManager.onActivityResult(requestCode, resultCode, data)
    }

    /** A second press within 2 s exits; the first only says so. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        ActivityExitUtil.exitApp(this)
    }
}
