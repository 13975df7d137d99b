// Stand-in for the platform SDK's session log info (com.pelvador.framework.logger.LogInfo): the
// fields of a page-view report, and its upload to the stand-in server's log endpoint.
package com.pelvador.framework.logger;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.VHAPI;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class LogInfo {
    private static final String TAG = "LogInfo";
    private static final String DOC_K = "262001";

    public String session_id;
    public String uid;
    public String ip;
    public String third_party_user_id;
    public String account_id;
    public String app_name;
    /**
     * 1 for stream mode, 2 for record mode.
     */
    public int type;

    /**
     * Posts one page-view report, the Base64 JSON given as token.
     */
    public void uploadDocLog(String token) {
        FormBody body = new FormBody.Builder()
                .add("k", DOC_K)
                .add("id", String.valueOf(System.currentTimeMillis()))
                .add("s", session_id == null ? "" : session_id)
                .add("bu", "1")
                .add("token", token)
                .build();
        Request request = new Request.Builder().url(PelvadorSDK.getInstance().mHost + "/api/log").post(body).build();
        VHAPI.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, "uploadDocLog: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
