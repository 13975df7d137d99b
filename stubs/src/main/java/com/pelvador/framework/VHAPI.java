// Stand-in for the platform SDK's HTTP helper (com.pelvador.framework.VHAPI): the shared OkHttp
// client, the stream-mode watch call against the stand-in server, and a request body that reports
// upload progress.
package com.pelvador.framework;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Holds one OkHttpClient shared by the module. getWatchDoc queues a GET to mHost/api/v1/watch
 * carrying the channel, the token and the SDK user id. ProgressRequestBody wraps a body and
 * reports the running byte count after each write through its sink.
 */
public class VHAPI {
    private static final OkHttpClient sClient = new OkHttpClient();

    public static OkHttpClient getOkHttpClient() {
        return sClient;
    }

    /**
     * The channel's current document page: {"hash","docId","show_page","log_info"}.
     */
    public static void getWatchDoc(String channelId, String token, Callback callback) {
        HttpUrl url = HttpUrl.get(PelvadorSDK.getInstance().mHost + "/api/v1/watch").newBuilder()
                .addQueryParameter("channel_id", channelId)
                .addQueryParameter("access_token", token)
                .addQueryParameter("user_id", PelvadorSDK.getInstance().getmUserId())
                .build();
        sClient.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public static class ProgressRequestBody extends RequestBody {
        public interface ProgressListener {
            void onProgress(long currentBytesCount, long totalBytesCount, boolean done);
        }

        private final RequestBody mBody;
        private final ProgressListener mListener;

        public ProgressRequestBody(RequestBody body, ProgressListener listener) {
            mBody = body;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return mBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long mWritten = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    mWritten += byteCount;
                    if (mListener != null) {
                        mListener.onProgress(mWritten, total, mWritten == total);
                    }
                }
            });
            mBody.writeTo(counting);
            counting.flush();
        }
    }
}
