/*
 * Delegates every Callback method to a closure forwarding results to PostBack.onResult.
 */
package com.evbenor.toolsutil

import com.squareup.okhttp.Callback

class POkhttpCompanionUploadClosure(val postback: pOkhttp.Companion.PostBack) :
        Callback by POkhttpCompanionPostClosure(postback::onResult)
