package com.velnelia.opalyer.antiaddictionkit.util

/**
 * What the kit tells the game once its checks finish: play may go on, or the game must close.
 */
interface AntiAddictionCheckCallback {
    fun continuePlay()

    fun exit()
}
