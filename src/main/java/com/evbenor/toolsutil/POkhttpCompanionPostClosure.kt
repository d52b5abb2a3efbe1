/*
 * Adapts an OkHttp callback to a two-argument lambda that receives either the response body text
 * or an exception.
 */
package com.evbenor.toolsutil

import com.squareup.okhttp.Callback
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.IOException

class POkhttpCompanionPostClosure(val postback: (response: String?, e:Exception?) -> Unit) : Callback {
    override fun onResponse(response: Response?) {
        val content = try {
            if (response != null && response.body() != null)
                response.body().string() else null
        } catch (e: IOException) {
            // Returning here skips the status check, so a body read failure reports only the
            // IOException.
            return postback(null, e)
        }

        // The body is read before the status check, so an error response's text is discarded; e.g.
        // a 404 reports IOException("HTTP 404").
        if (response != null && !response.isSuccessful) postback(null, IOException("HTTP " + response.code()))
        else postback(content, null)
    }

    override fun onFailure(request: Request, e: IOException) {
        postback(null, e)
    }

}
