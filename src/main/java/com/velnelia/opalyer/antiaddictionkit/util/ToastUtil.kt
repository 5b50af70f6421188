/*
 * Shows a message as a short toast on the given context.
 */
package com.velnelia.opalyer.antiaddictionkit.util

import android.content.Context
import android.widget.Toast

object ToastUtil {
    fun toast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
