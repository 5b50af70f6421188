package com.lanvilia.alone.util

import android.app.Activity
import android.widget.Toast
import com.lanvilia.alone.R
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback
import java.io.File

/**
 * The answer to a log report. The progress dialog closes; a log the server took is deleted so it
 * is not sent again, and the player is told how it went.
 */
class ReportCallback(private val file: File, private val activity: Activity) : NetCallback<BaseResult<Any>>() {

    override fun onStart() {
    }

    override fun onNext(result: BaseResult<Any>?) {
        LogUploader.progressDialog?.dismissProgress()
        val ok = result?.isOk == true
        if (ok) file.delete()
        Toast.makeText(activity, if (ok) R.string.log_upload_succeeded else R.string.log_upload_failed, Toast.LENGTH_SHORT).show()
    }

    override fun onError(e: Exception) {
        LogUploader.progressDialog?.dismissProgress()
        Toast.makeText(activity, R.string.log_upload_failed, Toast.LENGTH_SHORT).show()
    }
}
