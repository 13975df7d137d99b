// Stand-in for the platform's message connection (com.pelvador.message.ConnectServer): reads the
// stand-in server's message stream of one channel (GET mHost/msg/subscribe?channel=C, one JSON
// message per line) and hands each line on; reconnects after a second while it is open.
package com.pelvador.message;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.logger.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Each instance runs a daemon thread that GETs mHost/msg/subscribe for its channel, with no read
 * timeout. It hands every non-empty line to the listener and reports CONNECTED on a successful
 * response. It reports DISCONNECTED when that stream ends while still open, then waits a second
 * and retries. close stops the loop and cancels the current call.
 */
public class ConnectServer {
    private static final String TAG = "ConnectServer";

    public enum State {
        CONNECTED, DISCONNECTED
    }

    public interface Listener {
        void onMessage(String msg);

        void onStateChanged(State state);
    }

    // the stream stays open while idle, so it has no read timeout
    private static final OkHttpClient sStreamClient = VHAPI.getOkHttpClient().newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS).build();

    private final String mHost;
    private final String mChannel;
    private final Listener mListener;
    private volatile boolean mOpen = true;
    private volatile Call mCall;

    public ConnectServer(String host, String channel, Listener listener) {
        mHost = host;
        mChannel = channel;
        mListener = listener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "ConnectServer-" + channel);
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        while (mOpen) {
            HttpUrl url = HttpUrl.get(mHost + "/msg/subscribe").newBuilder()
                    .addQueryParameter("channel", mChannel).build();
            mCall = sStreamClient.newCall(new Request.Builder().url(url).build());
            boolean connected = false;
            try (Response response = mCall.execute()) {
                if (response.isSuccessful() && mOpen) {
                    connected = true;
                    mListener.onStateChanged(State.CONNECTED);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            response.body().byteStream(), StandardCharsets.UTF_8));
                    String line;
                    while (mOpen && (line = reader.readLine()) != null) {
                        if (!line.isEmpty()) {
                            mListener.onMessage(line);
                        }
                    }
                }
            } catch (IOException e) {
                L.e(TAG, "stream of " + mChannel + ": " + e.getMessage());
            }
            if (connected && mOpen) {
                mListener.onStateChanged(State.DISCONNECTED);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() {
        mOpen = false;
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }
}
