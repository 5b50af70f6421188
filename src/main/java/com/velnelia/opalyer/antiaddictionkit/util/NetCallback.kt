package com.velnelia.opalyer.antiaddictionkit.util

/**
 * Answers of one HttpUtil request. onStart runs on the caller's thread; onNext and onError run
 * on the UI thread. onNext gets null when the answer is not JSON of the expected type.
 */
abstract class NetCallback<T> {
    abstract fun onStart()

    abstract fun onNext(result: T?)

    abstract fun onError(e: Exception)
}
