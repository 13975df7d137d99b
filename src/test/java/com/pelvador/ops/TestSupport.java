package com.pelvador.ops;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.VHAPI;
import com.pelvador.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Starts the stand-in server in-process and points the SDK at it; waits by idling the main looper.
 */
class TestSupport {
    static StandInServer start() throws Exception {
        StandInServer server = new StandInServer(0);
        PelvadorSDK sdk = PelvadorSDK.getInstance();
        sdk.mHost = server.getHost();
        sdk.mDocHost = server.getHost();
        sdk.mUserId = "user1";
        sdk.mLogInfo = null;
        return server;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Idles the main looper until the check holds; a check that throws has not held yet.
     */
    static void waitFor(String what, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Exception last = null;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (check.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what, last);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Lets queued network and main-looper work run out, for checks that something did not happen.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static JSONObject http(StandInServer server, String path, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.getHost() + path);
        if (body != null) {
            request.post(RequestBody.create(MediaType.parse("application/json"), body));
        }
        try (Response response = VHAPI.getOkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /**
     * The channel's v2 watch state: the switch and the containers.
     */
    static JSONObject watch(StandInServer server, String channel) throws Exception {
        return http(server, "/api/v2/watch?access_token=t&channel_id=" + channel, null).getJSONObject("data");
    }

    /**
     * The channel's container of the given cid as the server holds it, or null.
     */
    static JSONObject container(StandInServer server, String channel, String cid) throws Exception {
        JSONArray list = watch(server, channel).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("cid").equals(cid)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * State the stand-in renderer keeps, read where it has no accessor.
     */
    @SuppressWarnings("unchecked")
    static <T> T state(Object view, String field) throws Exception {
        Field f = view.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(view);
    }

    /**
     * Uploads a file of the given name and size through VHOPS.upload and gives the document id.
     */
    static String upload(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[size]);
        String[] id = new String[1];
        VHOPS.upload(file.getPath(), null, "token", new VHOPS.DocUploadCallback() {
            @Override
            public void onSuccess(String documentId) {
                id[0] = documentId;
            }

            @Override
            public void onFailure(int code, String message) {
                id[0] = "failed " + code;
            }

            @Override
            public void onProgress(long current, long total, boolean done) {
            }
        });
        waitFor("the upload", () -> id[0] != null);
        return id[0];
    }
}
