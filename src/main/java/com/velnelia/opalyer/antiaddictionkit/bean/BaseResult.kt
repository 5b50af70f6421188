package com.velnelia.opalyer.antiaddictionkit.bean

/**
 * The server's answer: code 200 is success, otherwise errorMsg says why.
 */
class BaseResult<T> {
    var code: Int = 0
    var errorMsg: String? = null
    var data: T? = null

    val isOk: Boolean
        get() = code == 200
}
