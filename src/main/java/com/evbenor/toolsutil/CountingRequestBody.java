/*
 * Wraps another RequestBody to report upload progress and passes content type and length straight
 * through. writeTo puts a counting ForwardingSink between the delegate and the real sink. After
 * each chunk that reaches the real sink, the listener gets the running total, on whichever thread
 * OkHttp writes the body.
 */
package com.evbenor.toolsutil;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class CountingRequestBody extends RequestBody {

    public interface Listener {
        void onProgress(long bytesWritten, long contentLength);
    }

    private final RequestBody delegate;
    private final Listener listener;

    public CountingRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // OkHttp uses -1 for an unknown length, and listeners then receive -1 as the total.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            // Local to this one writeTo call, so a retried request counts again from zero.
            private long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // The count is cumulative: three chunks of 8192 bytes report 8192, then 16384,
                // then 24576.
                listener.onProgress(written, total);
            }
        });
        delegate.writeTo(counting);
        // The counting sink buffers writes. Without this flush, the last bytes would stay in its
        // buffer, never reach the real sink, and never be counted.
        counting.flush();
    }
}
