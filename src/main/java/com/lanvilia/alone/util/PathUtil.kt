package com.lanvilia.alone.util

import android.app.Activity
import java.io.File

object PathUtil {
    /** The game's res folder under resPath (the obb folder); its SaveLoad_1 holds the saves. */
    fun getPath(activity: Activity): File = File(activity.obbDir, "res")
}
