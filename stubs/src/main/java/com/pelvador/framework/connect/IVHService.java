// Stand-in for the platform SDK's connect-aware service contract
// (com.pelvador.framework.connect.IVHService); declares just what VHOPS implements.
package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * A service that hears connection changes through onConnectStateChanged instead of a Network
 * message.
 */
public interface IVHService extends com.pelvador.framework.IVHService {
    void onConnectStateChanged(ConnectServer.State state, int serverType);
}
