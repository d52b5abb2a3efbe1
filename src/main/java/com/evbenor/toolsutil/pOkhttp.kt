package com.evbenor.toolsutil

import com.makebase.adapter.AppConfig
import com.squareup.okhttp.Callback
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.IOException

class pOkhttp {
    companion object {
        var mOkhttpclient: OkHttpClient? = OkHttpClient()

        val key = AppConfig.getInstance().licenseKey

        fun get(url: String, postback: (String?, Exception?) -> Unit) {
            var request = Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Api-Key", key)
                    .url(url).build()
            val call = mOkhttpclient?.newCall(request)!!
            call.enqueue(object : Callback {
                override fun onResponse(response: Response?) {
                    val content = try {
                        if (response != null && response.body() != null)
                            response.body().string() else null
                    } catch (e: IOException) {
                        return postback(null, e)
                    }

                    if (response != null && !response.isSuccessful) postback(null, IOException("HTTP " + response.code()))
                    else postback(content, null)
                }

                override fun onFailure(request: Request?, e: IOException?) {
                    postback(null, e)
                }
            })
        }

        interface PostBack {
            fun onResult(str: String?, e: Exception?)
        }
    }
}
