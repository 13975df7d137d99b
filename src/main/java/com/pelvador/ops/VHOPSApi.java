/*
 * Builds the SDK's HTTP requests against the mHost of the PelvadorSDK singleton, read again on
 * every call. Reads are GET requests with query parameters. Writes are POSTs with form fields, or,
 * for upload, a multipart body wrapped in VHAPI.ProgressRequestBody. Every request goes through
 * enqueue, which runs it asynchronously on the shared OkHttp client. A null callback is replaced
 * there by one that logs failures and closes the response, so uploadLog and callers that pass null
 * get no result back.
 */
package com.pelvador.ops;

import android.text.TextUtils;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.VHAPI;
import com.pelvador.logmanager.VLog;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The HTTP calls VHOPS makes, against PelvadorSDK's mHost. Answers are {"code","msg","data"} and
 * reach the given callback on an OkHttp thread.
 */
public class VHOPSApi {
    /**
     * Tag for the VLog lines written by the default callback.
     */
    private static final String TAG = "VHOPSApi";

    /**
     * The sync switch and the channel's containers: {"switch_status","list":[...]}.
     */
    public static void getWatchDoc(String channelId, String accessToken, Callback callback) {
        // HttpUrl.get throws IllegalArgumentException if host plus path is not an http or https
        // URL, for example while mHost is still unset; the builder encodes the query values.
        HttpUrl url = HttpUrl.get(host() + "/api/v2/watch").newBuilder()
                .addQueryParameter("channel_id", channelId)
                .addQueryParameter("access_token", accessToken)
                .build();
        enqueue(new Request.Builder().url(url).build(), callback);
    }

    /**
     * Empties the stored strokes of the channel's containers. callback may be null.
     */
    public static void resetWatchInfo(String channelId, String accessToken, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("channel_id", channelId)
                .add("access_token", accessToken)
                .build();
        enqueue(post("/api/v2/watch/reset", body), callback);
    }

    /**
     * Publishes a document message to the channel, sent as the SDK's user.
     */
    public static void sendDocumentMsg(String data, String accessToken, String channelId, String roomId, Callback callback) {
        // A null room id is sent as an empty string; the user id is read from the SDK at call
        // time.
        FormBody body = new FormBody.Builder()
                .add("channel_id", channelId)
                .add("room_id", roomId == null ? "" : roomId)
                .add("access_token", accessToken)
                .add("user_id", PelvadorSDK.getInstance().getmUserId())
                .add("data", data)
                .build();
        enqueue(post("/api/v2/document/message", body), callback);
    }

    public static void getDocInfo(String docId, String accessToken, Callback callback) {
        HttpUrl url = HttpUrl.get(host() + "/api/v2/document/info").newBuilder()
                .addQueryParameter("document_id", docId)
                .addQueryParameter("access_token", accessToken)
                .build();
        enqueue(new Request.Builder().url(url).build(), callback);
    }

    /**
     * Sends one page-view report, the Base64 JSON given as token.
     */
    public static void uploadLog(String k, String id, String sessionId, int bu, String token) {
        // A null session id becomes an empty string; bu is sent as its decimal text.
        FormBody body = new FormBody.Builder()
                .add("k", k)
                .add("id", id)
                .add("s", sessionId == null ? "" : sessionId)
                .add("bu", String.valueOf(bu))
                .add("token", token)
                .build();
        // No callback is given, so the default one only logs a failure and closes the response.
        enqueue(post("/api/log", body), null);
    }

    /**
     * Uploads the file as multipart form data; without a rename the file keeps its own name.
     */
    public static void upload(String filePath, String rename, String accessToken,
                              VHAPI.ProgressRequestBody.ProgressListener listener, Callback callback) {
        File file = new File(filePath);
        // TextUtils.isEmpty treats null and "" alike, so either falls back to the file's own name.
        String name = TextUtils.isEmpty(rename) ? file.getName() : rename;
        // The chosen name is sent twice: as the file part's filename and as a separate "name"
        // field.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .addFormDataPart("name", name)
                .addFormDataPart("access_token", accessToken)
                .build();
        // The listener is handed to VHAPI.ProgressRequestBody together with the multipart body,
        // which becomes the POST body.
        enqueue(post("/api/v2/document/upload", new VHAPI.ProgressRequestBody(body, listener)), callback);
    }

    public static void sendSpecial(String roomId, String channelId, String accessToken, Callback callback) {
        // Same room id rule as sendDocumentMsg: null is sent as an empty string.
        FormBody body = new FormBody.Builder()
                .add("room_id", roomId == null ? "" : roomId)
                .add("channel_id", channelId)
                .add("access_token", accessToken)
                .build();
        enqueue(post("/api/v2/special", body), callback);
    }

    /**
     * Read on each call, so changing mHost redirects every later request.
     */
    private static String host() {
        return PelvadorSDK.getInstance().mHost;
    }

    /**
     * The path is appended to the host as it stands; Request.Builder.url throws
     * IllegalArgumentException when the result is not a valid URL.
     */
    private static Request post(String path, RequestBody body) {
        return new Request.Builder().url(host() + path).post(body).build();
    }

    /**
     * The default callback discards the answer; it closes the response so the connection is
     * released.
     */
    private static void enqueue(Request request, Callback callback) {
        if (callback == null) {
            callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    VLog.e(TAG, call.request().url() + ": " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            };
        }
        // enqueue returns at once; the callback then runs on an OkHttp dispatcher thread, not the
        // main thread.
        VHAPI.getOkHttpClient().newCall(request).enqueue(callback);
    }
}
