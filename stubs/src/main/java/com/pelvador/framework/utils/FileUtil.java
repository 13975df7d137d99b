// Stand-in for the platform SDK's file helper (com.pelvador.framework.utils.FileUtil): downloads a
// cue file into the cache dir and reads a file as one char per byte.
package com.pelvador.framework.utils;

import android.content.Context;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.logger.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class FileUtil {
    private static final String TAG = "FileUtil";

    public interface FileCallback {
        void onFile(File file);
    }

    /**
     * Downloads url into the context's cache dir under the url's file name and hands the file on,
     * from a network thread.
     */
    public static void getCuePointFile(String url, Context context, final FileCallback callback) {
        HttpUrl httpUrl = HttpUrl.get(url);
        final File file = new File(context.getCacheDir(),
                httpUrl.pathSegments().get(httpUrl.pathSize() - 1));
        VHAPI.getOkHttpClient().newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, "cue file: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    L.e(TAG, "cue file: HTTP " + response.code());
                    response.close();
                    return;
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.body().bytes());
                }
                callback.onFile(file);
            }
        });
    }

    /**
     * One char per byte (ISO-8859-1), so binary data such as gzip survives the round trip.
     */
    public static String readFile2String(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            L.e(TAG, "read " + file + ": " + e.getMessage());
            return null;
        }
    }
}
