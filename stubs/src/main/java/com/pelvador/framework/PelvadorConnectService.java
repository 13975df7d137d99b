// Stand-in for the platform SDK's connect service (com.pelvador.framework.PelvadorConnectService):
// only the listener type that VHDocument uses.
package com.pelvador.framework;

public class PelvadorConnectService {
    public interface OnConnectChangedListener {
        /**
         * @param code 1 when the message stream is connected, 0 when it is lost
         */
        void onConnectChanged(int code);
    }
}
