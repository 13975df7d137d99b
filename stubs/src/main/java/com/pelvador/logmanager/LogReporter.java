// Stand-in for the platform's analytics reporter (com.pelvador.logmanager.LogReporter): analytics
// are not rebuilt, each event is written to the log.
package com.pelvador.logmanager;

import org.json.JSONObject;

public class LogReporter {
    private static final LogReporter sInstance = new LogReporter();

    public static LogReporter getInstance() {
        return sInstance;
    }

    public void onCollection(String key, JSONObject params) {
        VLog.d("LogReporter", key + " " + params);
    }
}
