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
        val content = if (response != null && response.body() != null)
            response.body().string() else null

        postback.onResult(content, null)
    }
}
