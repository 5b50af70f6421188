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
     * When b is true, logs in with the stored name and password and runs a inside the login
     * callback; otherwise a runs at once.
     */
    private fun onLaunchRandomUser(activity: Activity, a: (() -> Unit)?, b: Boolean) {
        if (b) {
            NetRequestManager.luanchLogin(
                activity,
                CgAntiAddiction.getInstance().getUserName(activity),
                CgAntiAddiction.getInstance().getPwd(activity)
            ) {
                a?.invoke()
            }
        } else {
            a?.invoke()
        }
    }

    fun updateMainActivityAge(activity: Activity) {
        // getAge2 returns 0 on any error, so only a positive age shows the welcome tips, and only
        // on MainActivity.
        if (getAge2(activity) > 0) {
            (activity as? MainActivity)?.checkWelcomeTips()
        }
    }


    /**
     * Called on a background thread from initConfig, because caching pictures does file work; SDK
     * setup then moves to the UI thread.
     */
    private fun preparePicsAndShow(context: Context, data: AntiConfig, i: Int) {
        val loginPic = ActivityExitUtil.cacheAntiPic(context, data.loginPicPath)
        val agePic = ActivityExitUtil.cacheAntiPic(context, data.ageTipPicPath)
        val loginIndex = data.getwIndex()
        ThreadSwitchHelper.getInstance().doOnUiThread {
            applyAntiConfig(i, loginPic, agePic, data, loginIndex, context)
        }
    }

    private fun applyAntiConfig(
        i: Int,
        loginPic: String,
        agePic: String,
        data: AntiConfig,
        loginIndex: String?,
        context: Context
    ) {
        CgAntiAddiction.getInstance().setViewStyle(i)
            .setLoginPicPath(loginPic)
            .setAgeLimitPicPath(agePic)
            .setAgeLimitTxt(data.showText)
        // loginIndex only gates the call; the index is read again from data.
        if (!TextUtils.isEmpty(loginIndex)) {
            CgAntiAddiction.getInstance().setSourceGindex(data.getwIndex())
        }
        // width and height are margins per side: a 1080 px wide screen with width 40 gives a game
        // width of 1000. Zero on either keeps the SDK's own size.
        if (data.width != 0 && data.height != 0) {
            CgAntiAddiction.getInstance()
                .setGameWidth(ScreenUtils.getScreenWidth(context) - data.width * 2)
                .setGameHeight(ScreenUtils.getScreenHeight(context) - data.height * 2)
        }
        // start() comes after every setter so it runs with this configuration.
        CgAntiAddiction.getInstance().start()
    }

    fun initConfig(context: Context, s: String, l: ((String) -> Unit)?) {
        val data2 =
            CgGsonUtil.fromJson<AntiAddictionConfigWrapper?>(
                s,
                AntiAddictionConfigWrapper::class.java
            )
        // A null parse result or missing data falls back to a default AntiConfig, so the flow
        // still starts.
        val data: AntiConfig = data2?.data ?: AntiConfig()
        // Any style that cannot be read as an Int falls back to view style 1.
        val i = runCatching { data.getStyle().toInt() }.getOrNull() ?: 1
        ThreadSwitchHelper.getInstance().doInBackGround {
            preparePicsAndShow(context, data, i)
        }
    }

    /**
     * These getters swallow every Throwable and return "" or 0, so callers treat empty or zero as
     * not available.
     */
    fun getPwd2(context: Context): String = try {
        CgAntiAddiction.getInstance().getPwd(context)
    } catch (_: Throwable) {
        ""
    }

    fun getUserId2(context: Context): String = try {
        CgAntiAddiction.getInstance().getUserId(context)
    } catch (_: Throwable) {
        ""
    }

    fun getAge2(context: Context): Int = try {
        CgAntiAddiction.getInstance().getAge(context)
    } catch (_: Throwable) {
        0
    }


    fun getUid(context: Context): String {
        return getUserId2(context)
    }

    fun getUserName2(context: Context): String = try {
        CgAntiAddiction.getInstance().getUserName(context)
    } catch (_: Throwable) {
        ""
    }

    fun onActivityDestroyed(activity: Activity) {

    }

    fun init2(activity: Activity) {
        CgAntiAddiction.getInstance().init(activity)
    }

    /**
     * Reports "1" for a successful login and "0" otherwise to l.
     */
    fun login(context: Activity, s: String, l: ((String) -> kotlin.Unit)?) {
        val username = getUserName2(context)
        val pwd = getPwd2(context)
        if (username.isNotEmpty() && pwd.isNotEmpty()) {
            NetRequestManager.login(context, username, pwd) {
                l?.invoke(if (it) "1" else "0")
            }
        } else {
            // Either credential missing means a random user is requested for this device id first.
            NetRequestManager.getRandomUser(context, DeviceId.provider.getDeviceId(context)) {
                val password: String = getPwd2(context)
                val account: String = getUserName2(context)
                NetRequestManager.login(context, account, password) {
                    l?.invoke(if (it) "1" else "0")
                }
            }
        }
    }

    fun checkLoginState(activity: Activity, a: (() -> kotlin.Unit)?) {
        // A failing SDK call counts as no user, the same as an empty id.
        val uuid = try {
            CgAntiAddiction.getInstance().getUserId(activity)
        } catch (_: Throwable) {
            ""
        }
        Log.d("initMain 1", "uid: ${uuid}")
        // With no user id, asks for a launch random user; its result b decides whether to log in
        // before a runs.
        if (TextUtils.isEmpty(uuid)) {
            NetRequestManager.getLaunchRandomUser(
                activity,
                DeviceId.provider.getDeviceId(activity)
            ) { b ->
                onLaunchRandomUser(activity, a, b)
            }
        } else {
            a?.invoke()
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
