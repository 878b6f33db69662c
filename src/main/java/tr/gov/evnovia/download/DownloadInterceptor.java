/*
 * Adds download progress to an OkHttp call: intercept lets the request run, then swaps the
 * response body for ProgressBody. ProgressBody passes the content type and length through and
 * wraps the source. Each read adds to a running byte count and turns it into a whole percentage of
 * the content length. Only a changed percentage is handed to the executor, so the listener runs on
 * the executor's thread, not on the thread that reads.
 */
package tr.gov.evnovia.download;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps the response body so that reading it reports the share read so far, 0 to 100, to the
 * listener's onProgress on the given executor. Nothing is reported when the length is unknown.
 */
public final class DownloadInterceptor implements Interceptor {
    private final Executor executor;
    private final DownloadListener listener;

    public DownloadInterceptor(Executor executor, DownloadListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        // Without a listener or a body, the response goes back unwrapped.
        if (listener == null || body == null) {
            return response;
        }
        return response.newBuilder().body(new ProgressBody(body)).build();
    }

    private final class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private BufferedSource source;

        ProgressBody(ResponseBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is built once and kept, so every caller reads through the same
            // counters; a new wrapper per call would restart the count from zero.
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    private long read;
                    // Starts at -1 so that the first chunk is reported even when it rounds down to
                    // 0.
                    private int reported = -1;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        long length = contentLength();
                        if (n > 0 && length > 0) {
                            read += n;
                            // Integer division floors the share: with length 2000 and 512 bytes
                            // read, 51200 / 2000 gives 25.
                            final int percent = (int) (read * 100 / length);
                            // Reported only when the whole percentage changes.
                            if (percent != reported) {
                                reported = percent;
                                executor.execute(() -> listener.onProgress(percent));
                            }
                        }
                        return n;
                    }
                });
            }
            return source;
        }
    }
}
