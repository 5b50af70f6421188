package com.velnelia.opalyer.antiaddictionkit

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager
import java.io.File

/**
 * The kit's entry. The setters configure it; start() shows the login picture, age picture and
 * age text, signs in the stored account (or this device's random account when none is stored),
 * then asks for the real-name check when the account has none, or lets play continue. A sign-in
 * the server refuses ends the game through the callback's exit().
 */
class CgAntiAddiction private constructor() {

    companion object {
        private val instance = CgAntiAddiction()

        @JvmStatic
        fun getInstance() = instance
    }

    private var activity: Activity? = null
    private var viewStyle = 1
    private var loginPicPath = ""
    private var ageLimitPicPath = ""
    private var ageLimitTxt: String? = null
    private var gameWidth = 0
    private var gameHeight = 0
    private var gindex = ""
    private var checkCallback: AntiAddictionCheckCallback? = null

    val sourceGindex: String
        get() = gindex

    var gameName = ""
        private set

    val sourcePlatFrom = "1"

    val callback: AntiAddictionCheckCallback
        get() = checkNotNull(checkCallback) { "setCallback was not called" }

    /** The activity the kit's dialogs show on. */
    fun init(activity: Activity) {
        this.activity = activity
        gameName = activity.applicationInfo.loadLabel(activity.packageManager).toString()
    }

    fun setViewStyle(style: Int): CgAntiAddiction = apply { viewStyle = style }

    /** Paths are relative to the app's external files folder; "" shows no picture. */
    fun setLoginPicPath(path: String): CgAntiAddiction = apply { loginPicPath = path }

    fun setAgeLimitPicPath(path: String): CgAntiAddiction = apply { ageLimitPicPath = path }

    fun setAgeLimitTxt(text: String?): CgAntiAddiction = apply { ageLimitTxt = text }

    /** With either size 0 the kit's views fill the screen. */
    fun setGameWidth(width: Int): CgAntiAddiction = apply { gameWidth = width }

    fun setGameHeight(height: Int): CgAntiAddiction = apply { gameHeight = height }

    fun setSourceGindex(index: String?) {
        gindex = index ?: ""
    }

    fun setCallback(callback: AntiAddictionCheckCallback) {
        checkCallback = callback
    }

    fun getUserId(context: Context?): String = SharePreferenceUtil.getUserInfo(context)?.uid ?: ""

    fun getUserName(context: Context?): String =
        SharePreferenceUtil.getUserInfo(context)?.userName ?: ""

    fun getPwd(context: Context?): String = SharePreferenceUtil.getUserInfo(context)?.password ?: ""

    fun getAge(context: Context?): Int = SharePreferenceUtil.getUserInfo(context)?.age ?: 0

    /** Runs on the UI thread, after init(activity) and the setters. */
    fun start() {
        val act = checkNotNull(activity) { "init(activity) was not called" }
        val tips = showTips(act)
        if (getUserId(act).isEmpty() || getPwd(act).isEmpty()) {
            NetRequestManager.getLaunchRandomUser(act, HttpUtil.generatePhoneId(act)) { isSuccess ->
                if (isSuccess) signIn(act, tips) else {
                    tips.dismiss()
                    callback.exit()
                }
            }
        } else {
            signIn(act, tips)
        }
    }

    private fun signIn(act: Activity, tips: Dialog) {
        NetRequestManager.launchLogin(act, getUserName(act), getPwd(act)) { isSuccess ->
            tips.dismiss()
            when {
                !isSuccess -> callback.exit()
                // The server answers a birthday only for an account that passed the real-name check.
                SharePreferenceUtil.getUserInfo(act)?.birthday.isNullOrEmpty() ->
                    RealNameTipDialog(act, true).build().show()
                else -> callback.continuePlay()
            }
        }
    }

    private fun showTips(act: Activity): Dialog {
        val root = LinearLayout(act)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setBackgroundColor(Color.WHITE)
        picture(act, loginPicPath)?.let {
            root.addView(ImageView(act).apply { setImageBitmap(it) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        picture(act, ageLimitPicPath)?.let { root.addView(ImageView(act).apply { setImageBitmap(it) }) }
        ageLimitTxt?.let { root.addView(TextView(act).apply { text = it; gravity = Gravity.CENTER }) }
        val dialog = Dialog(act)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(root)
        dialog.show()
        val sized = gameWidth > 0 && gameHeight > 0
        dialog.window?.setLayout(
            if (sized) gameWidth else ViewGroup.LayoutParams.MATCH_PARENT,
            if (sized) gameHeight else ViewGroup.LayoutParams.MATCH_PARENT
        )
        return dialog
    }

    private fun picture(context: Context, path: String) =
        if (path.isEmpty()) null
        else File(context.getExternalFilesDir(null), path).takeIf { it.isFile }?.readBytes()
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}
