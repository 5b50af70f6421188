/*
 * Connects the game engine's script layer to the Android host. It prepares save and resource
 * paths, creates the GL surface view, loads and starts the main script, and answers script
 * requests for ads, login, purchases, links, language and logs. start() must be called first: it
 * prepares directories on an IO coroutine, then builds the surface view on the main thread, and
 * that view's init hook runs startGame(), which registers the interaction object before running
 * main.js. Script requests often store their JSCallback in a field, and the host later answers
 * them through onLoginStatus or onActivityResult.
 */
package com.lanvilia.alone.sal

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.TestActivity
import com.engine.openglesengine.base.GlobalData
import com.engine.openglesengine.base.JSCallback
import com.engine.openglesengine.main.MySurfaceView
import com.engine.openglesengine.tool.EngineEncryption
import com.engine.sal.InteractionFactory
import com.engine.sal.SALInterface
import com.lanvilia.alone.AdManager
import com.lanvilia.alone.AntiAddictionManager
import com.lanvilia.alone.MainActivity
import com.lanvilia.alone.PurchaseManager
import com.lanvilia.alone.Tracker
import com.lanvilia.alone.GameConfig
import com.lanvilia.alone.bean.AntiAddictionConfigWrapper
import com.lanvilia.alone.pay.ShopActivity
import com.lanvilia.alone.util.ActivityExitUtil
import com.lanvilia.alone.util.DeviceId
import com.lanvilia.alone.util.DialogHelper
import com.lanvilia.alone.util.FileUtil2
import com.lanvilia.alone.util.LogHelper
import com.lanvilia.alone.util.LogUploader
import com.lanvilia.alone.util.PathUtil
import com.lanvilia.alone.util.ScreenUtil
import com.lanvilia.alone.web.WebActivity
import com.lanvilia.alone.api.handler.ApiHandler
import com.lanvilia.alone.analytics.AnalyticsManager
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The given width and height only decide orientation in start(), landscape when width exceeds
 * height. A null container means the surface view is created but never added to any layout.
 */
class SALLanviliaGameStart(
    context: AppCompatActivity,
    private val container: FrameLayout?,
    private val width: Int,
    private val height: Int
) {

    private val activity: AppCompatActivity = context

    /**
     * Holds the ad request's callback for the ad result listener registered in setupInteraction.
     * Only the latest request's callback is kept, so an earlier pending ad never gets its answer.
     */
    private var jsCallback: JSCallback? = null
    /**
     * Overwritten by every SAL_sendMessage call before the message is checked, even an empty one,
     * and handed to ShopActivity for mall requests.
     */
    private var remoteJsCallback: JSCallback? = null
    /**
     * Set by both login message types and answered later by onLoginStatus, which can fire it more
     * than once.
     */
    private var loginCallback: JSCallback? = null
    private var appStoreCallback: JSCallback? = null

    /**
     * Stays null until the main-thread coroutine in start() builds the view; startGame
     * dereferences it with !!.
     */
    private var surfaceView: MySurfaceView? = null
    /**
     * Both scopes share this SupervisorJob, so one failing child does not cancel the other scope's
     * work. Main-thread work such as view creation and exit goes to activityScope, and file work
     * goes to ioScope.
     */
    private val job = SupervisorJob()
    private val activityScope = CoroutineScope(job + Dispatchers.Main)
    private val ioScope = CoroutineScope(job + Dispatchers.IO)

    //计费
    internal var priceCallback: JSCallback? = null
    /**
     * Stored when a purchase starts. Internal visibility lets module code outside this class, such
     * as the purchase callbacks that receive this instance, reach it.
     */
    internal var buyConsumCallback: JSCallback? = null
    private var privacyPolicyCallback: JSCallback? = null
    /**
     * The two request codes tell onActivityResult which web page closed, so it can answer the
     * matching stored callback.
     */
    private val privacyPolicyRequestCode: Int = 323
    private var userProtocolCallback: JSCallback? = null
    private val userProtocolRequestCode: Int = 324

    /**
     * Writes only when the file is missing, so an existing file with the same name is left
     * untouched and the new data is dropped. Missing parent directories are created first. Errors
     * are printed and otherwise ignored.
     */
    private fun writeFile(name: String, data: ByteArray?, encrypt: Boolean) {
        val file = File(name)
        if (!file.exists()) {
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            try {
                file.createNewFile()

                val os = FileOutputStream(file)
                val output = DataOutputStream(os)
                // use closes the DataOutputStream, which also closes the wrapped FileOutputStream.
                output.use {
                    if (encrypt) {
                        EngineEncryption.getInstance().encodeData(data)
                    }
                    output.write(data)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    /**
     * Fallback for message types SAL_sendMessage does not recognise. It returns "success" after
     * passing the "data" map to ApiHandler when type is "mxum", and "falid" otherwise, including
     * when the JSON does not parse. If "data" is absent or not a HashMap, the cast throws, and
     * SAL_sendMessage replies with the exception text instead.
     */
    private  fun handleMxumAction(json:String):String{
       val map =   ActivityExitUtil.jsonToMap(json)?:return "falid"
        if(map["type"]=="mxum"){

            (map["data"] as HashMap<*, *>).let {
                ApiHandler.handle(activity,it)
            }

            return "success"
        }
        return "falid"
    }


    /**
     * Runs on every startGame call, so a recreated GL context re-registers both the ad listener
     * and a fresh interaction object.
     */
    private fun setupInteraction() {
        // Ad results are forwarded to whichever callback the last SAL_showADVideo stored, and full
        // screen is reapplied only when the host is a MainActivity.
        AdManager.setAdCallback { _, json ->
            jsCallback?.callback(json)
            (activity as? MainActivity)?.applyFullScreen()
        }

        // Several of these overrides are empty or only print, and give the script no effect or
        // reply.
        val interaction = object : InteractionFactory {
            override fun SAL_openMenu(callback: JSCallback?) {
                println("CG Box, open menu!")
            }

            override fun SAL_openWebView(url: String?, callback: JSCallback?) {
            }

            override fun SAL_getGameInfo(): JSONObject {
                return JSONObject()
            }

            override fun SAL_exit() {
                // Exit is posted to the main-thread scope because this method can be called from
                // the GL thread.
                activityScope.launch {
                    ActivityExitUtil.exitApp(activity,true)
                }
            }

            // Reads wIndex, adType and offlineTrend, defaulting a missing key to "", "2" and "1".
            // For example, {"adType":"1"} opens openAdPage(activity, "1", "", "1"). When params is
            // null or not JSON, JSONObject("") throws and the catch opens the three-argument form
            // with "2" and "". The returned string is whatever openAdPage returns.
            override fun SAL_showADVideo(params: String?, callback: JSCallback?): String {
                jsCallback = callback
                return try {
                    val map = JSONObject(params ?: "")
                    val windex = runCatching { map.getString("wIndex") }.getOrDefault("")
                    val adType = runCatching { map.getString("adType") }.getOrDefault("2")
                    val offlineTrend = runCatching { map.getString("offlineTrend") }.getOrDefault("1")
                   AdManager.openAdPage(
                        activity, adType, windex, offlineTrend
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    AdManager.openAdPage(
                        activity,
                        "2",
                        ""
                    )
                }
            }

            override fun SAL_getUserData(): JSONObject {
                val map = JSONObject()
                try {
                    map.put("platform", "ANDROID")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return map
            }

            // Dispatches on the "type" field of the JSON message. An empty message or one that
            // does not parse to a map returns without any reply. Any exception thrown in a branch
            // is answered with {"msg": exception text}.
            override fun SAL_sendMessage(msg: String, callback: JSCallback?) {
                try {
                    remoteJsCallback = callback
                    if (TextUtils.isEmpty(msg)) return
                    val map: HashMap<String,Any> =    ActivityExitUtil.jsonToMap(msg)?:return
                    // Stores the new language, stops the engine view, opens TestActivity and
                    // finishes this one; the script gets no reply.
                    if (map["type"]=="reloadbylanguage") {
                        //切换语言并重启
                        DialogHelper.setLanguage(ActivityExitUtil.findValue("data",map)as String? ?: "")
                        surfaceView?.stop()
                        val intent = Intent(activity, TestActivity::class.java)
                        activity.startActivity(intent)
                        activity.finish()
                    } else if (map["type"] ==  "callPlatformMall") {
                        appStoreCallback = callback
                        // remoteJsCallback equals callback here because it was assigned at the top
                        // of this call.
                        ShopActivity.start(activity, remoteJsCallback)
                    } else if (map["type"] ==  "getPlatformInformation") {
                        // Both platform and terminal queries answer with fixed numbers under a key
                        // named after the type.
                        val ret = JSONObject()
                        ret.put("getPlatformInformation", 300)
                        callback?.callback(ret)
                    } else if (map["type"] ==  "getTerminalInformation") {
                        val ret = JSONObject()
                        ret.put("getTerminalInformation", 1)
                        callback?.callback(ret)
                    } else if (map["type"] ==  "getDeviceAndUser") {
                        // The reply carries the device id, the analytics device id (or a fixed
                        // failure text), the app version string, and then userId as the comment
                        // below describes.
                        val ret = JSONObject()
                        ret.put("result", true)
                        ret.put("newEquipmentId", DeviceId.provider.getDeviceId(this@SALLanviliaGameStart.activity))
                        // runCatching keeps a throwing analytics call from failing the whole
                        // reply; only the deviceId value changes.
                        runCatching { AnalyticsManager.getDeviceId(activity) }.
                            onFailure {
                                ret.put("deviceId", "友盟设备ID获取失败")
                            }.onSuccess {
                                ret.put("deviceId", it)
                            }
                        ret.put("appVer", "sndwz.1.20230103.1")
                        val reUserId = AntiAddictionManager.getUid(activity)
                        // With no stored uid, a random account is fetched and then logged in, and
                        // the reply is sent only after the login finishes. If fetching the random
                        // user fails, the reply is sent at once with an empty userId.
                        if (TextUtils.isEmpty(reUserId)) {
                            val equipId = DeviceId.provider.getDeviceId(this@SALLanviliaGameStart.activity)

                            NetRequestManager.getLaunchRandomUser(this@SALLanviliaGameStart.activity, equipId) { isSuccess ->
                                if (isSuccess) {
                                    val userName = AntiAddictionManager.getUserName(this@SALLanviliaGameStart.activity)
                                    val password = AntiAddictionManager.getPwd(this@SALLanviliaGameStart.activity)
                                    NetRequestManager.launchLogin(
                                        activity, userName, password
                                    ) {
                                        ret.put(
                                            "userId", AntiAddictionManager.getUid(activity)
                                        )
                                        callback?.callback(ret)
                                    }
                                } else {
                                    ret.put("userId", reUserId)
                                    callback?.callback(ret)
                                }
                            }
                        } else {
                            ret.put("userId", reUserId)
                            callback?.callback(ret)
                        }
                    } else if (map["type"]  ==  "callLogin") {
                        // No reply is sent here; the stored loginCallback waits for onLoginStatus.
                        loginCallback = callback
                        Log.d("SALLanviliaGameStart", "调了callLogin: $msg")
                        AntiAddictionManager.initConfig(activity, msg, LoginStatusCallback(this@SALLanviliaGameStart))
                    } else if (map["type"] ==  "callLoginOnlyInterface") {
                        // Like callLogin, this stores the callback and waits for onLoginStatus,
                        // but calls AntiAddictionManager.login instead of initConfig.
                        loginCallback = callback
                        if ("1589906" == "970848" && msg.contains("\"type\":1")) {
                            onLoginStatus("1")
                        } else {
                            Log.d("SALLanviliaGameStart", "调了callLoginOnlyInterface: $msg")
                            AntiAddictionManager.login(activity, msg, LoginOnlyCallback(this@SALLanviliaGameStart))
                        }
                    } else if (map["type"] == "callOpenUserAgreement") {
                        // The callback is answered with empty JSON when WebActivity returns with
                        // this request code. If the host is not a MainActivity, WebActivity.start
                        // receives null.
                        userProtocolCallback = callback
                        WebActivity.start(
                            activity as? MainActivity,
                            userProtocolRequestCode,
                            "https://book.example/#/Service",
                            "用户协议"
                        )
                    } else if (map["type"] == "callOpenPrivacyPolicy") {
                        // The page shown depends on GameConfig.IS_CG_GAME, and the reply arrives
                        // through onActivityResult.
                        privacyPolicyCallback = callback
                        WebActivity.start(
                            activity as? MainActivity,
                            privacyPolicyRequestCode,
                            if(GameConfig.IS_CG_GAME)"https://api.example/#/Privacy?source=bj&platform=app" else "https://api.example/#/Privacy?source=dlb&platform=app",
                            "隐私政策"
                        )
                    } else if (map["type"] == "callRegisterOnlyInterface") {
                        // The message is parsed into a config to set the source index before a
                        // random account is fetched. The reply reports the fetch status together
                        // with the stored user name and password, whether the fetch succeeded or
                        // not.
                        val config = CgGsonUtil.fromJson(
                            msg, AntiAddictionConfigWrapper::class.java
                        )
                        CgAntiAddiction.getInstance().setSourceGindex(config.getData().getwIndex())

                        val equipId = DeviceId.provider.getDeviceId(this@SALLanviliaGameStart.activity)

                        NetRequestManager.getRandomUser(this@SALLanviliaGameStart.activity, equipId) { isSuccess ->
                            val userName = AntiAddictionManager.getUserName(this@SALLanviliaGameStart.activity)
                            val password = AntiAddictionManager.getPwd(this@SALLanviliaGameStart.activity)
                            val re = JSONObject()
                            re.put("status", isSuccess)
                            re.put("userName", userName)
                            re.put("password", password)
                            callback?.callback(re)
                        }
                    } else if (map["type"] ==  "googleBuryingPoint") {
                        // A missing point_code becomes "" and point_params may be null. An empty
                        // JSON reply is sent once the event is passed on.
                        val eventName = ActivityExitUtil.findValue("point_code",map)as String??:""
                        val paramMap = ActivityExitUtil.findValue("point_params",map)as HashMap<String, Any?>?
                        Tracker.trackEvent(activity, eventName, paramMap)
                        callback?.callback(JSONObject())
                    } else if (map["type"]  ==  "achievementUnlocked") {
                        // A failure here is dropped and no reply is sent. A missing achievement
                        // reaches unlockAchievement as the text "null".
                        runCatching {
                            val eventName = ActivityExitUtil.
                                findValue("achievement",map)as String?
                            Tracker.unlockAchievement(eventName.toString())
                            callback?.callback(JSONObject())
                        }
                    } else if (map["type"]== "getPriceByGoodsID") {
                        // The price reply is not sent here; priceCallback is stored for
                        // PriceQueryCallback. The product id may be null when goodId is missing.
                        priceCallback = callback
                        val productId = ActivityExitUtil.findValue("goodId",map)as String?
                        PurchaseManager.connect(activity, PriceQueryCallback(this@SALLanviliaGameStart,productId))
                    } else if (map["type"]  ==  "buyGoodsFromGoogle") {
                        // The purchase listener is set before connecting, so results of the flow
                        // that BuyGoodsCallback starts find it in place.
                        buyConsumCallback = callback
                        val productId = ActivityExitUtil.findValue("goodId",map) as String?
                        PurchaseManager.setPurchaseListener(
                            PurchaseFlowCallback(this@SALLanviliaGameStart)
                        )
                        PurchaseManager.connect(activity, BuyGoodsCallback(productId,this@SALLanviliaGameStart))
                    } else if (map["type"]  ==  "callJumpUrl") {
                        // With no url, only one fixed target opens a page, and any other target
                        // does nothing. No branch replies. If no app can handle the intent,
                        // startActivity throws and the outer catch replies with the exception
                        // text.
                        val url = ActivityExitUtil.findValue("url",map) as String?
                        val geturl = Intent()
                        geturl.action = Intent.ACTION_VIEW
                        if (url == null || url.isEmpty()) {
                            val target = ActivityExitUtil.findValue("target",map) as String?
                            if (target == "facebook") {
                                geturl.data =
                                    Uri.parse("https://www.facebook.com/ExampleGame/")
                                activity.startActivity(geturl)
                            }
                        } else {
                            geturl.data = Uri.parse(url)
                            activity.startActivity(geturl)
                        }
                    } else if (map["type"]== "language") {
                        // Unlike reloadbylanguage, this only stores the language, with no restart
                        // and no reply.
                        Log.d("", "")
                        DialogHelper.setLanguage(ActivityExitUtil.findValue("data",map)as String??:"")
                    } else if (map["type"] ==  "getLanguage") {
                        // Compares Locale.toString() exactly. zh_CN_#Hans or zh_CN gives "zh-CN";
                        // zh_TW, zh_HK and their Hant forms give "zh-TW"; ko_KR or ko gives "ko";
                        // everything else gives "zh-EN". For example, en_US does not equal "en"
                        // but still lands in the last branch, and fr_FR also gives "zh-EN".
                        val defaultLocal = Locale.getDefault()
                        var localLanguage = ""
                        if (defaultLocal.toString() == "zh_CN_#Hans" || defaultLocal.toString() == Locale.SIMPLIFIED_CHINESE.toString()) {
                            localLanguage = "zh-CN"
                        } else if (defaultLocal.toString() == "zh_TW_#Hant" || defaultLocal.toString() == Locale.TRADITIONAL_CHINESE.toString() || defaultLocal.toString() == "zh_HK_#Hant" || defaultLocal.toString() == "zh_HK") {
                            localLanguage = "zh-TW"
                        } else if (defaultLocal.toString() == Locale.ENGLISH.toString()) {
                            localLanguage = "zh-EN"
                        } else if (defaultLocal.toString() == Locale.KOREA.toString() || defaultLocal.toString() == Locale.KOREAN.toString()) {
                            localLanguage = "ko"
                        } else {
                            localLanguage = "zh-EN"
                        }
                        Log.d("getLanguage", "当前语言: $localLanguage")
                        val jsonObject = JSONObject()
                        jsonObject.put("localLanguage", localLanguage)
                        callback?.callback(jsonObject)
                    } else if (map["type"] ==  "sendSalLog") {
                        // An empty or missing detailLog is only logged. Otherwise it is appended,
                        // and an upload is launched on the main scope. No reply is sent in either
                        // case.
                        val detailLog = ActivityExitUtil.findValue("detailLog",map)as String?
                        Log.d(
                            "sendMessage",
                            "salLogMsg: $detailLog"
                        )
                        if (!detailLog.isNullOrEmpty()) {
                            LogUploader.appendLog(activity, detailLog); activityScope.launch { LogUploader.uploadLog(activity) }
                        }
                    } else {
                        // Replies {"msg":"success"} or {"msg":"falid"} from handleMxumAction.
                        callback?.callback(JSONObject(hashMapOf("msg" to handleMxumAction(msg))))
                    }
                } catch (e: Exception) {
                    // Every exception raised in the branches above ends here as a reply, so the
                    // script is told about it instead of the call failing silently.
                    callback?.callback(JSONObject().put("msg", e.toString()))
                }
            }

            override fun SAL_payMoney(money: Int, param: JSONObject, callback: JSCallback?) {
            }

            override fun SAL_share(title: String, content: String, callback: JSCallback?) {
                println("CG Box, share!")
            }

            override fun SAL_getSign(msg: String?): String {
                return ""
            }

            override fun SAL_recharge() {
                println("CG Box, recharge!")
            }

            override fun SAL_collect(s: String, jsCallback: JSCallback) {
            }

            override fun SAL_Login(callback: JSCallback?) {
                Log.d("SALLanviliaGameStart", "调了SAL_Login")
            }

            override fun SAL_callInput(msg: JSONObject?, callback: JSCallback?) {
            }

            override fun errorCatch(msg: String?) {
                // Each error is logged and written to "error" plus a timestamp to the second plus
                // ".log" under resPath. Because writeFile skips existing files, a second error in
                // the same second is not written to disk.
                msg?.let {
                    LogHelper.logError("SAL", it)
                    val fileName = "error" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                        Date()
                    ) + ".log"
                    writeFile(GlobalData.resPath + fileName, it.toByteArray(), false)
                }
            }
        }
        // Registers the object on the SAL singleton, replacing any earlier registration.
        SALInterface.getInstance().setInteractionObj(interaction)
    }

    /**
     * Runs as the view's GameInit on the GL thread, once the JS runtime and SAL exist (again when the
     * GL context is recreated). The interaction object is registered before any script runs, so SAL
     * calls made while main.js loads already find it.
     */
    private fun startGame() {
        // The two tracking events bracket script loading and the engine start command.
        Tracker.trackEvent(activity, "act_login_loading", null)
        setupInteraction()
        // If main.js cannot be read, an empty script is executed.
        surfaceView!!.executeJS(readAssetText("js/main.js"))
        val command: String
        var scale = 1.0f
        // Fits a 1280x720 canvas to the screen while keeping its aspect ratio. For example, a
        // 2400x1080 screen gives scales 1.875 and 1.5, so the minimum 1.5 yields 1920x1080 for the
        // anti-addiction layer. The engine itself still starts with the base 1280x720 in its
        // arguments.
        if (GameConfig.IS_CG_GAME) {
            val baseWidth = 1280
            val baseHeight = 720
            val widthScale = ScreenUtil.getScreenWidth(activity) / baseWidth.toFloat()
            val heightScale = ScreenUtil.getScreenHeight(activity) / baseHeight.toFloat()
            scale = minOf(widthScale, heightScale)
            val resultWidth = (scale * baseWidth).toInt()
            val resultHeight = (scale * baseHeight).toInt()
            Log.d("SAL_LOG", "$resultWidth / $resultHeight")
            CgAntiAddiction.getInstance().setGameWidth(resultWidth)
                .setGameHeight(resultHeight)
            command = "startEngine(${buildStartArgs(baseWidth, baseHeight)}, null, '')"
        } else {
            // The non-CG path starts with GlobalData's screen size instead of the scaled base
            // size.
            command = "startRun(${GlobalData.screenWidth}, ${GlobalData.screenHeight})"
        }
        Log.d("SAL_LOG", command)
        surfaceView!!.executeJS(command)
        Tracker.trackEvent(activity, "act_login_succeed", null)
    }


    /**
     * Builds the JS object literal passed as the first argument of startEngine. The width and
     * height become canvasWidth and canvasHeight; every other field is fixed.
     */
    private fun buildStartArgs(width: Int, height: Int): String {
        val argBuilder = StringBuilder()
        argBuilder.append("{")
            .append("index: '1589906',")
            .append("q: '32',")
            .append("aGuid: 'YOUR_GAME_GUID',")
            .append("aVer: ").append(34).append(",")
            .append("canvasWidth: ").append(width).append(",")
            .append("canvasHeight: ").append(height).append(",")
            .append("clientVersion: '").append("sndwz.1.20230103.1").append("',")
            .append("clientType: 3,")
            .append("testPath: ").append(false)
            .append("}")
        return argBuilder.toString()
    }

    /**
     * Appends "\n" after every line, so the text always ends with a newline even when the asset
     * does not. Returns "" when the asset cannot be opened or read.
     */
    private fun readAssetText(assetPath: String): String {
        return try {
            val isr = InputStreamReader(activity.resources.assets.open(assetPath))
            val bufferedReader = BufferedReader(isr)
            val sb = StringBuffer()
            var line = bufferedReader.readLine()
            while (line != null) {
                sb.append(line).append("\n")
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
            isr.close()
            sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Both lifecycle hooks only log; they do not pause or resume the engine view.
     */
    fun onPause() {
        LogHelper.log("SALLanviliaGameStart", "onPause")
    }

    fun onResume() {
        LogHelper.log("SALLanviliaGameStart", "onResume")
    }

    fun start() {
        // Registered before anything starts. On continuePlay it reports login status "1" to the
        // script and records a progress event; on exit it quits the app.
        CgAntiAddiction.getInstance().setCallback(object : AntiAddictionCheckCallback {
            override fun continuePlay() {
                onLoginStatus("1")
                AnalyticsManager.onEvent(activity,
                    "game_progress_event", hashMapOf<String, String?>(
                        "type" to "2",
                        "progress_name" to "start_game_event"
                    ))
            }

            override fun exit() {
                ActivityExitUtil.exitApp(activity,true)
            }
        })
        activity.requestedOrientation =
            if (width > height) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        // resPath ends with "/" because other paths, such as savePath and the error log names, are
        // appended to it directly.
        GlobalData.resPath = "${activity.obbDir.absolutePath}/"
        GlobalData.savePath = GlobalData.resPath + "res/SaveLoad_1/"
        GlobalData.enableTouchSequence = true
        if (!GameConfig.IS_CG_GAME) {
            // The save thread is enabled only for non-CG builds.
            GlobalData.enableSaveThread = true
        }
        GlobalData.commonFromAssets = true
        // Directory setup and save copying run off the main thread, and the view is created only
        // after they finish. This ordering means the engine never starts before its directories
        // exist.
        ioScope.launch {
            FileUtil2.ensureDir(GlobalData.resPath)
            FileUtil2.ensureDir(GlobalData.commonResPath)
            FileUtil2.ensureDir(GlobalData.savePath)
            val newSaveDir = PathUtil.getPath(activity).toString() + "/SaveLoad_1/"
            val backupDir = File(newSaveDir)
            // Only files beginning with save_ or auto_save_ are copied, for example save_3 to
            // save_3_en. Names already ending in _en are skipped so copies are not copied again.
            if (backupDir.exists()) {
                val files: Array<String> = backupDir.list()
                // 给存档文件复制一份带 _en 后缀的副本
                files.forEach { fileName ->
                    val path = newSaveDir + fileName
                    if ((fileName.startsWith("save_") || fileName.startsWith("auto_save_"))
                        && !fileName.endsWith("_en")
                    ) {
                        FileUtil2.copyFile(path, "${path}_en")
                    }
                }
            }
            // Switches back to the main thread because the view must be created and attached
            // there.
            activityScope.launch {
                // The lambda is the view's init hook, which is where startGame runs.
                val view = MySurfaceView(activity) { startGame() }
                container?.addView(view)
                surfaceView = view
            }
        }
    }

    /**
     * Sends {"status": value} to the most recently stored login callback, or to nobody if none is
     * stored. Only "1" also updates the age data kept by MainActivity.
     */
    fun onLoginStatus(value: String) {
        val data = JSONObject()
        data.put("status", value)
        loginCallback?.callback(data)
        if (value == "1") {
            AntiAddictionManager.updateMainActivityAge(activity)
        }
    }

    /**
     * resultCode and data are ignored, so closing either page answers its stored callback with
     * empty JSON, and any other request code is ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == userProtocolRequestCode) {
            userProtocolCallback?.callback(JSONObject())
        } else if (requestCode == privacyPolicyRequestCode) {
            privacyPolicyCallback?.callback(JSONObject())
        }
    }


}
