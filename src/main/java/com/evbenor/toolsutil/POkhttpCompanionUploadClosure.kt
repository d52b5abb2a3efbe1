package com.evbenor.toolsutil

import com.squareup.okhttp.Callback
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.IOException

class POkhttpCompanionUploadClosure(val postback: pOkhttp.Companion.PostBack) : Callback {
    override fun onFailure(request: Request?, e: IOException?) {
        postback.onResult(null, e)
    }

    override fun onResponse(response: Response?) {
        val content = try {
            if (response != null && response.body() != null)
                response.body().string() else null
        } catch (e: IOException) {
            return postback.onResult(null, e)
        }

        if (response != null && !response.isSuccessful) postback.onResult(null, IOException("HTTP " + response.code()))
        else postback.onResult(content, null)
    }
}
