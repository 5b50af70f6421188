package com.velnelia.opalyer.antiaddictionkit.v2.account

import android.app.Activity
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil

/**
 * Account requests. Each one that succeeds stores the account it answers, so the kit's user
 * getters read it at once; the callback gets whether it succeeded.
 */
object NetRequestManager {

    /** The account this device starts with: the device's first one, made if it has none. */
    fun getLaunchRandomUser(activity: Activity, equipId: String, callback: (Boolean) -> Unit) {
        randomUser(activity, "apiuser/v1/independent/user/getLaunchRandomUser", equipId, callback)
    }

    /** A new account for this device. */
    fun getRandomUser(activity: Activity, equipId: String, callback: (Boolean) -> Unit) {
        randomUser(activity, "apiuser/v1/independent/user/getRandomUser", equipId, callback)
    }

    fun launchLogin(activity: Activity, userName: String, password: String, callback: (Boolean) -> Unit) {
        login(activity, userName, password, callback)
    }

    fun login(activity: Activity, userName: String, pwd: String, callback: (Boolean) -> Unit) {
        val body = JsonObject()
        body.addProperty("userName", userName)
        body.addProperty("password", pwd)
        body.addProperty("gindex", CgAntiAddiction.getInstance().sourceGindex)
        // The server does not send the password back, so the one that was accepted is kept.
        send(activity, "apiuser/v1/independent/user/login", body, callback) { it.password = pwd }
    }

    private fun randomUser(activity: Activity, path: String, equipId: String, callback: (Boolean) -> Unit) {
        val body = JsonObject()
        body.addProperty("equipId", equipId)
        body.addProperty("gindex", CgAntiAddiction.getInstance().sourceGindex)
        send(activity, path, body, callback) {}
    }

    private fun send(
        activity: Activity,
        path: String,
        body: JsonObject,
        callback: (Boolean) -> Unit,
        complete: (LoginResult) -> Unit
    ) {
        HttpUtil.post(path, body.toString(), object : TypeToken<BaseResult<LoginResult>>() {}.type,
            object : NetCallback<BaseResult<LoginResult>>() {
                override fun onStart() {
                }

                override fun onNext(result: BaseResult<LoginResult>?) {
                    val user = result?.takeIf { it.isOk }?.data
                    if (user != null) {
                        complete(user)
                        SharePreferenceUtil.updateUserInfo(activity, CgGsonUtil.toJson(user))
                    }
                    callback(user != null)
                }

                override fun onError(e: Exception) {
                    callback(false)
                }
            })
    }
}
