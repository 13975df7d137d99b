// Stand-in for the platform's analytics collector (com.pelvador.datareport.DataReport): analytics
// are not rebuilt, each event is written to the log.
package com.pelvador.datareport;

import com.pelvador.framework.logger.L;

import org.json.JSONObject;

public class DataReport {
    private static final DataReport sInstance = new DataReport();

    public static DataReport getInstance() {
        return sInstance;
    }

    public void onCollection(String key, JSONObject params) {
        L.i("DataReport", key + " " + params);
    }
}
