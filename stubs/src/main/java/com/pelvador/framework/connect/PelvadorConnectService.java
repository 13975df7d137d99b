// Stand-in for the platform SDK's connect service
// (com.pelvador.framework.connect.PelvadorConnectService): only the listener type that VHOPS uses.
package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

public class PelvadorConnectService {
    public interface OnConnectStateChangedListener {
        void onStateChanged(ConnectServer.State state, int serverType);
    }
}
