package unified.vpn.sdk

import android.util.Log

/**
 * Writes errors to Android's log under the tag given to create.
 */
class Logger private constructor(private val tag: String) {

    fun error(e: Throwable, message: String) {
        Log.e(tag, message, e)
    }

    companion object {

        @JvmStatic
        fun create(tag: String): Logger {
            return Logger(tag)
        }
    }
}
