/*
 * Writes a string to muxi_log.txt in folder "1" at the root of external storage, on a new thread
 * each time. A null string does nothing. Folders and the file are created when missing.
 */
package com.lanvilia.alone.util

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

object TestLogUtil {
    private val tag = "TestEnhanceUtil"

    fun writeTestLog(context: Context, s: String?) {
        if (s == null) return
        thread {
            try {
                val path_dir =
                    Environment.getExternalStorageDirectory().absolutePath + File.separator + "1" + File.separator + "/muxi_log.txt"
                val file = File(path_dir)
                if (!file.exists()) {
                    file.parentFile?.mkdirs()
                    file.createNewFile()
                }
                Log.d(tag, "file$path_dir")
                val bytes = s.toByteArray()
                val out = FileOutputStream(file)
                // The stream does not append, so each call replaces what the file held; use closes
                // the stream even if write throws.
                out.use { out.write(bytes) }
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.d(tag, "file$e")
            }
        }
    }

}
