/*
 * Wraps the CgAntiAddiction singleton and NetRequestManager to set up the anti-addiction screen,
 * log the player in and read stored account data. initConfig parses the JSON into an AntiConfig
 * and works out a style number. On a background thread it copies the login and age pictures
 * through ActivityExitUtil.cacheAntiPic, then applies every setting and calls start() on the UI
 * thread. The getters catch any Throwable from the kit and return "" or 0 instead. login and
 * checkLoginState use the stored name and password when present; otherwise they first request a
 * user keyed by the id from DeviceId.provider.
 */
package com.lanvilia.alone

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.lanvilia.alone.bean.AntiAddictionConfigWrapper
import com.lanvilia.alone.util.ActivityExitUtil
import com.lanvilia.alone.util.DeviceId
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.bean.AntiConfig
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager

object AntiAddictionManager {

    /**
     * When isSuccess is true, logs in with the stored name and password and runs callback inside
     * the login callback; otherwise callback runs at once.
     */
    private fun onLaunchRandomUser(activity: Activity, callback: (() -> Unit)?, isSuccess: Boolean) {
        if (isSuccess) {
            NetRequestManager.launchLogin(
                activity,
                CgAntiAddiction.getInstance().getUserName(activity),
                CgAntiAddiction.getInstance().getPwd(activity)
            ) {
                callback?.invoke()
            }
        } else {
            callback?.invoke()
        }
    }

    fun updateMainActivityAge(activity: Activity) {
        // getAge returns 0 on any error, so only a positive age shows the welcome tips, and only
        // on MainActivity.
        if (getAge(activity) > 0) {
            (activity as? MainActivity)?.checkWelcomeTips()
        }
    }


    /**
     * Runs on the background thread started by initConfig, so the picture file copies happen off
     * the UI thread; only the resulting relative paths cross over to applyAntiConfig.
     */
    private fun preparePicsAndShow(context: Context, data: AntiConfig, style: Int) {
        val loginPic = ActivityExitUtil.cacheAntiPic(context, data.loginPicPath)
        val agePic = ActivityExitUtil.cacheAntiPic(context, data.ageTipPicPath)
        // Read here so applyAntiConfig can skip setSourceGindex when the index is null or empty.
        val loginIndex = data.getwIndex()
        ThreadSwitchHelper.getInstance().doOnUiThread {
            applyAntiConfig(style, loginPic, agePic, data, loginIndex, context)
        }
    }

    /**
     * Every setter runs before start(), so the kit starts with this style, these pictures and this
     * text already set.
     */
    private fun applyAntiConfig(
        style: Int,
        loginPic: String,
        agePic: String,
        data: AntiConfig,
        loginIndex: String?,
        context: Context
    ) {
        CgAntiAddiction.getInstance().setViewStyle(style)
            .setLoginPicPath(loginPic)
            .setAgeLimitPicPath(agePic)
            .setAgeLimitTxt(data.showText)
        if (!TextUtils.isEmpty(loginIndex)) {
            CgAntiAddiction.getInstance().setSourceGindex(data.getwIndex())
        }
        // width and height work as margins, taken off both sides of the screen, and only apply
        // when both are non-zero: a 1080 px wide screen with width 60 gives a game width of 1080 -
        // 120 = 960.
        if (data.width != 0 && data.height != 0) {
            CgAntiAddiction.getInstance()
                .setGameWidth(ScreenUtils.getScreenWidth(context) - data.width * 2)
                .setGameHeight(ScreenUtils.getScreenHeight(context) - data.height * 2)
        }
        CgAntiAddiction.getInstance().start()
    }

    /**
     * A JSON string that parses to null, or a wrapper whose data is null, falls back to a default
     * AntiConfig, so the setup still runs.
     */
    fun initConfig(context: Context, json: String, callback: ((String) -> Unit)?) {
        val data: AntiConfig =
            CgGsonUtil.fromJson<AntiAddictionConfigWrapper?>(
                json,
                AntiAddictionConfigWrapper::class.java
            )?.data ?: AntiConfig()
        // The style is 1 when getStyle() is not a whole number or the call throws: "2" gives 2,
        // "abc" gives 1.
        val style = runCatching { data.getStyle().toInt() }.getOrNull() ?: 1
        // Returns at once; the pictures are cached and the kit is started later on other threads.
        ThreadSwitchHelper.getInstance().doInBackGround {
            preparePicsAndShow(context, data, style)
        }
    }

    /**
     * An error from the kit gives "", which login treats the same as having no saved password.
     */
    fun getPwd(context: Context): String = try {
        CgAntiAddiction.getInstance().getPwd(context)
    } catch (_: Throwable) {
        ""
    }

    fun getUserId(context: Context): String = try {
        CgAntiAddiction.getInstance().getUserId(context)
    } catch (_: Throwable) {
        ""
    }

    fun getAge(context: Context): Int = try {
        CgAntiAddiction.getInstance().getAge(context)
    } catch (_: Throwable) {
        0
    }


    /**
     * Same value as getUserId, including "" on error.
     */
    fun getUid(context: Context): String {
        return getUserId(context)
    }

    fun getUserName(context: Context): String = try {
        CgAntiAddiction.getInstance().getUserName(context)
    } catch (_: Throwable) {
        ""
    }

    fun onActivityDestroyed(activity: Activity) {

    }

    fun init(activity: Activity) {
        CgAntiAddiction.getInstance().init(activity)
    }

    /**
     * Reports "1" for a successful login and "0" otherwise to callback.
     */
    fun login(context: Activity, json: String, callback: ((String) -> Unit)?) {
        // Logs in directly only when both the name and the password are non-empty.
        val username = getUserName(context)
        val pwd = getPwd(context)
        if (username.isNotEmpty() && pwd.isNotEmpty()) {
            NetRequestManager.login(context, username, pwd) {
                callback?.invoke(if (it) "1" else "0")
            }
        } else {
            // Inside this callback the name and password are read again, after getRandomUser has
            // finished, rather than reusing the empty values read above.
            NetRequestManager.getRandomUser(context, DeviceId.provider.getDeviceId(context)) {
                val password: String = getPwd(context)
                val account: String = getUserName(context)
                NetRequestManager.login(context, account, password) {
                    callback?.invoke(if (it) "1" else "0")
                }
            }
        }
    }

    fun checkLoginState(activity: Activity, callback: (() -> Unit)?) {
        // Reads the user id with the same "" fallback as getUserId; an empty id is what triggers
        // the random-user request below.
        val uuid = try {
            CgAntiAddiction.getInstance().getUserId(activity)
        } catch (_: Throwable) {
            ""
        }
        Log.d("initMain 1", "uid: ${uuid}")
        // With no user id, asks for a launch random user; its result decides whether to log in
        // before callback runs.
        if (TextUtils.isEmpty(uuid)) {
            NetRequestManager.getLaunchRandomUser(
                activity,
                DeviceId.provider.getDeviceId(activity)
            ) { isSuccess ->
                onLaunchRandomUser(activity, callback, isSuccess)
            }
        } else {
            // A user id already exists, so the callback runs at once with no network request.
            callback?.invoke()
        }
    }

    fun onAppCreate(application: Application) {

    }

    fun onActivityPaused(activity: Activity) {

    }

    fun onActivityStopped(activity: Activity) {


    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


    }

    fun onFocusChanged(focus: Boolean) {

    }
}
