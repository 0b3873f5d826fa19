/*
 * Gates Android Log output behind the shared debug switch, writing error or info entries under a
 * given tag or the fixed TAG, and pretty-prints JSON text with four-space indent before emitting
 * it in slices under the NetWork tag.
 */
package app.util

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object AppLogger {

    @JvmField
    var debug = false

    const val TAG = "Logger"

    fun logErrorWithTag(tag: String, str: String?) {
        if (!debug) {
            return
        }
        Log.e(tag, str)
    }

    fun logError(str: String?) {
        if (!debug) {
            return
        }
        Log.e(TAG, str)
    }

    fun logInfoWithTag(tag: String, str: String?) {
        if (!debug) {
            return
        }
        Log.i(tag, str)
    }

    fun logInfo(str: String?) {
        if (!debug) {
            return
        }
        Log.i(TAG, str)
    }

    fun logJson(o : Any?) {
        if (!debug) {
            return
        }
        // Slices hold at most 3072 characters; for example, 7000 characters print as 0-3072,
        // 3072-6144 and 6144-7000.
        val max = 3072
        var s = "$o"

        var index = 0
        var start = 0
        var end: Int
        try {
            if (s.startsWith("{") && s.endsWith("}")) {//JsonObject
                val jsonObject = JSONObject(s)
                s = jsonObject.toString(4)
            }else if (s.startsWith("[") && s.endsWith("]")) {//JsonArray
                val jsonArray = JSONArray(s)
                s = jsonArray.toString(4)
            }else{
                s = "bad json information: ($s)"
            }
        } catch (e: Exception) {
            // On a parse failure, the cause's message, or the text null when there is no cause,
            // plus a line separator is put before the raw text.
            s = (e.cause?.message ?: null).toString() + System.getProperty("line.separator") + ": " + s
        }
        val count = s.length

        // print the text in chunks of at most max characters
        while (index < count) {
            if (count - index < max) {
                end = count
            }else{
                end = index + max
            }
            logErrorWithTag("NetWork",s.substring(start, end))
            start = index + max
            index = index + max
        }
    }
}
