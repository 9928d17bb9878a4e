/*
 * Passes a tag and a message unchanged to Android's debug log through Log.d.
 */
package com.gp.googlepay

import android.util.Log

object LogUtils {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
