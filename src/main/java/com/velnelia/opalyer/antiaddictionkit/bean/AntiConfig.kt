/*
 * Holds plain properties with no checks; the numbers default to 0 and the texts to null.
 */
package com.velnelia.opalyer.antiaddictionkit.bean

/**
 * The kit's configuration from the login message's data.
 */
class AntiConfig {
    var loginPicPath: String? = null
    var ageTipPicPath: String? = null
    var showText: String? = null
    var width: Int = 0
    var height: Int = 0
    private var wIndex: String? = null
    private var style: String? = null

    fun getwIndex(): String? = wIndex

    /**
     * An unset style reads as an empty string, unlike getwIndex, which can return null.
     */
    fun getStyle(): String = style ?: ""
}
