// Stand-in for the platform SDK's session log info (com.pelvador.logmanager.LogInfo): the values
// VHOPS puts into its page-view reports, read from the session's framework log info once the
// SDK holds one.
package com.pelvador.logmanager;

import com.pelvador.framework.PelvadorSDK;

public class LogInfo {
    private static final LogInfo sInstance = new LogInfo();

    /**
     * 1 for live, 2 for playback.
     */
    public int vtype;

    public static LogInfo getInstance() {
        return sInstance;
    }

    public String getUid() {
        return PelvadorSDK.getInstance().getmUserId();
    }

    public String getAccount_id() {
        com.pelvador.framework.logger.LogInfo info = PelvadorSDK.getInstance().mLogInfo;
        return info == null ? "" : info.account_id;
    }

    public String getSession_id() {
        com.pelvador.framework.logger.LogInfo info = PelvadorSDK.getInstance().mLogInfo;
        return info == null ? "" : info.session_id;
    }
}
