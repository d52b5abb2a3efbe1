/*
 * Sends asynchronous GET requests through one shared client with JSON and API-key headers, and
 * routes results through POkhttpCompanionPostClosure.
 */
package com.evbenor.toolsutil

import com.makebase.adapter.AppConfig
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request

class pOkhttp {
    companion object {
        var mOkhttpclient: OkHttpClient? = OkHttpClient()

        /**
         * Read once when the companion initializes, so later config changes are not picked up.
         */
        val key = AppConfig.getInstance().licenseKey

        fun get(url: String, postback: (String?, Exception?) -> Unit) {
            var request = Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Api-Key", key)
                    .url(url).build()
            // Throws NullPointerException if mOkhttpclient has been set to null.
            val call = mOkhttpclient?.newCall(request)!!
            call.enqueue(POkhttpCompanionPostClosure(postback))
        }

        interface PostBack {
            fun onResult(str: String?, e: Exception?)
        }
    }
}
