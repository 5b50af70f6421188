/*
 * Shows a modal real-name form that takes a name and an 18-character ID number, checks them
 * locally and sends them with HttpUtil.get to a certification endpoint. On success the returned
 * age and birthday are saved into the stored user info, the dialog closes, and continuePlay runs
 * if needContinue is set. Call build() before show(), because build() installs the submit handler
 * and the dismiss listener that clears the shared show flag. While the request runs, startRealName
 * blocks resubmits and a progress dialog is shown; each callback branch hides the progress dialog.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog

import android.content.Context
import android.os.Bundle
import android.view.View

import com.google.gson.reflect.TypeToken
import com.hhcoco.wangliang.mylibrary.R
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager

import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

class RealNameTipDialog(context: Context,val needContinue:Boolean = false) : BaseDialog(context) {

    companion object {
        /**
         * Shared by all instances and true while one of them is on screen. show() does nothing
         * while it is set, and only the dismiss listener from build() resets it, so a dialog
         * dismissed without build() would block every later one.
         */
        val dialogShowFlag = AtomicBoolean(false)
    }

    /**
     * Set when a request starts and cleared in both onError and onNext, so repeated taps on submit
     * during a request are ignored.
     */
    private var startRealName = false

    /**
     * Lazy, so it is created only when a submission actually starts.
     */
    private val progressBarDialog:ProgressBarDialog by lazy {
        ProgressBarDialog(context)
    }

    fun build(): RealNameTipDialog {
        setTitle("实名认证")
        setMessage("根据相关规定和要求，游戏用户需要使用有效身份信息进行实名认证，" +
                "若不完成实名认证，将无法进行游戏，为了您的游戏体验，请完成实名认证")
            .setInputName1("真实姓名").setInputHint1("例 张三")
            .setInputName2("身份证号").setInputHint2("123456200001010000")
        setSingle(true)
        setPositive("提交")
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setOnClickBottomListener(object : OnClickBottomListener {
            override fun onPositiveClick() {
                val name = editText1?.text
                val idCard = editText2?.text
                if (name.isNullOrBlank()) {
                    ToastUtil.toast(context,"姓名不能为空")
                    return
                }
                // Rejects names that begin with the prefix "例 " used in the sample hint above.
                if (name.startsWith("例 ")){
                    ToastUtil.toast(context,"出错，请填写真实有效信息")
                    return
                }
                if (idCard.isNullOrBlank()) {
                    ToastUtil.toast( context,"身份证不能为空")
                    return
                }

                // Only the length is checked. For example, 17 or 19 characters are refused, while
                // any 18 characters go to the server.
                if (idCard.length != 18) {
                    ToastUtil.toast(context, "请输入18位身份证号")
                    return
                }

                val uId = CgAntiAddiction.getInstance().getUserId(context)

                realName(idCard.toString(),name.toString(),uId)
            }

            override fun onNegativeClick() {
            }
        })
        //关闭后允许再次弹出
        setDismissListener { dialogShowFlag.set(false) }
        return this
    }

    /**
     * Both fields start in the hint colour and turn black the first time each one gains focus.
     * Losing focus does not restore the hint colour.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设置默认hint颜色
        editText1?.setTextColor(context.resources.getColor(R.color.hint))
        editText2?.setTextColor(context.resources.getColor(R.color.hint))

        //添加监听，修改颜色
        editText1?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                editText1?.setTextColor(context.resources.getColor(R.color.black))
            }
        }

        editText2?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                editText2?.setTextColor(context.resources.getColor(R.color.black))
            }
        }


    }








    private fun realName(idCard: String, userName: String?, uId: String?){
        if (startRealName)
            return
        startRealName = true
        var tempUserName = userName
        val map = HashMap<String,String?>()


        try {
            // The name is percent-encoded as UTF-8 before it goes into the query map. If encoding
            // throws, the raw name is kept and sent.
            tempUserName = URLEncoder.encode(tempUserName,"utf-8")
        }catch (e:Exception){
            e.printStackTrace()
        }

        map["idCard"] = idCard
        map["userName"] =tempUserName
        map["uId"] = uId
        map["gindex"] = CgAntiAddiction.getInstance().sourceGindex

        // The isShowing check keeps a second showProgress call from stacking on an already visible
        // progress dialog.
        if (!progressBarDialog.isShowing)
            progressBarDialog.showProgress()

        HttpUtil.get("apiuser/v1/independent/user/certificationUser", HttpUtil.formatQueryData(map),
            object : TypeToken<BaseResult<LoginResult>>() {}.type,
            object : NetCallback<BaseResult<LoginResult>>() {
                override fun onError(e: Exception) {
                    startRealName = false
                    progressBarDialog.dismissProgress()
                    ToastUtil.toast(context, "实名失败")
                }

                override fun onStart() {
                }

                override fun onNext(result: BaseResult<LoginResult>?) {
                    startRealName = false
                    result?.let {

                        // There are three failure paths: a null result, a result that is not ok,
                        // and an ok result without data. Each one hides the progress dialog and
                        // shows a toast, and the form stays open for another try.
                        if (it.isOk) {
                            it.data?.let {
                                DataReportManager.reportData(context, "realname_succes")

                                val age = it.age
                                val birthday = it.birthday
                                var userInfo = SharePreferenceUtil.getUserInfo(context)
                                // The age and birthday are written only when saved user info
                                // exists. The object is then serialised and stored back.
                                userInfo?.age = age
                                userInfo?.birthday = birthday
                                val userInfoJson = CgGsonUtil.toJson(userInfo)
                                SharePreferenceUtil.updateUserInfo(context, userInfoJson)
                                // Both branches dismiss, so age does not change the outcome here.
                                if (age < 18) {
                                    dismiss()
                                } else {
                                    dismiss()
                                }

                                // needContinue comes from the constructor. Only then is play
                                // resumed through the SDK callback after certification succeeds.
                                if (needContinue){
                                    //继续游戏
                                    CgAntiAddiction.getInstance().callback.continuePlay()
                                }


                            } ?: run {
                                ToastUtil.toast(context, it.errorMsg ?: "实名失败")
                                progressBarDialog.dismissProgress()
                            }
                        } else {
                            progressBarDialog.dismissProgress()
                            ToastUtil.toast(context, it.errorMsg ?: "实名失败")
                            return
                        }

                    } ?: run {
                        progressBarDialog.dismissProgress()
                        ToastUtil.toast(context, "实名失败")
                        return
                    }
                    // Reached only when the result is ok, whether or not it carried data.
                    progressBarDialog.dismissProgress()
                }
            })

    }


    /**
     * The flag is set and "realname_page" is reported only when this call actually displayed the
     * dialog.
     */
    override fun show() {
        if (!dialogShowFlag.get()){
            super.show()
            dialogShowFlag.set(true)
            DataReportManager.reportData(context,"realname_page")
        }
    }

}
