// Stand-in for the platform SDK's service contract (com.pelvador.framework.IVHService): the maker's
// framework is not published, so this declares just what this module's services implement.
package com.pelvador.framework;

/**
 * A service joined through PelvadorSDK.join; it hears every message of its channel, connection
 * changes included as {"event":"Network","type":0,"code":1|0}.
 */
public interface IVHService {
    void onMessage(String msg);

    String getChannelId();
}
