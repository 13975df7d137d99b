// Stand-in for the platform SDK's entry point (com.pelvador.framework.PelvadorSDK): the maker's
// framework is not published. It holds the settings this module reads and joins services to the
// stand-in server's message stream of their channel, one ConnectServer per channel.
package com.pelvador.framework;

import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.message.ConnectServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PelvadorSDK {
    private static final String TAG = "PelvadorSDK";
    private static final PelvadorSDK sInstance = new PelvadorSDK();

    /**
     * Base address of the server: API, page images and messages.
     */
    public String mHost = "";
    public String mDocHost = "";
    public String mUserId = "";
    public String APP_ID = "";
    /**
     * Comma list of the extensions that may be uploaded.
     */
    public String documentExt = "doc,docx,xls,xlsx,ppt,pptx,pdf,jpeg,jpg,png,bmp";
    /**
     * Largest upload in bytes.
     */
    public int documentMaxSize = 20971520;
    public LogInfo mLogInfo;

    private final Map<String, List<IVHService>> mServices = new HashMap<>();
    private final Map<String, ConnectServer> mConnections = new HashMap<>();
    private final Map<String, ConnectServer.State> mStates = new HashMap<>();

    public static PelvadorSDK getInstance() {
        return sInstance;
    }

    public String getmUserId() {
        return mUserId;
    }

    public String getAPP_ID() {
        return APP_ID;
    }

    /**
     * The service hears every message of its channel from the server's message stream, and the
     * stream's connection changes.
     */
    public synchronized boolean join(IVHService service) {
        final String channel = service.getChannelId();
        if (channel == null || channel.isEmpty()) {
            return false;
        }
        List<IVHService> services = mServices.get(channel);
        if (services == null) {
            services = new ArrayList<>();
            mServices.put(channel, services);
        }
        if (services.contains(service)) {
            return false;
        }
        services.add(service);
        if (mStates.containsKey(channel)) {
            // a later service of a connected channel hears the state it joins in
            notifyState(service, mStates.get(channel));
        }
        if (!mConnections.containsKey(channel)) {
            mConnections.put(channel, new ConnectServer(mHost, channel, new ConnectServer.Listener() {
                @Override
                public void onMessage(String msg) {
                    deliver(channel, msg);
                }

                @Override
                public void onStateChanged(ConnectServer.State state) {
                    for (IVHService service : changeState(channel, state)) {
                        notifyState(service, state);
                    }
                }
            }));
        }
        return true;
    }

    public synchronized boolean leave(IVHService service) {
        String channel = service.getChannelId();
        List<IVHService> services = mServices.get(channel);
        if (services == null || !services.remove(service)) {
            return false;
        }
        if (services.isEmpty()) {
            mServices.remove(channel);
            mStates.remove(channel);
            mConnections.remove(channel).close();
        }
        return true;
    }

    /**
     * Hands a message to the joined services of its channel on this device; nothing is sent.
     */
    public void sendMsg(String msg) {
        try {
            deliver(new JSONObject(msg).optString("channel"), msg);
        } catch (JSONException e) {
            L.e(TAG, "sendMsg: " + e.getMessage());
        }
    }

    private static void notifyState(IVHService service, ConnectServer.State state) {
        if (service instanceof com.pelvador.framework.connect.IVHService) {
            ((com.pelvador.framework.connect.IVHService) service).onConnectStateChanged(state, 0);
        } else {
            int code = state == ConnectServer.State.CONNECTED ? 1 : 0;
            service.onMessage("{\"event\":\"Network\",\"type\":0,\"code\":" + code + "}");
        }
    }

    /**
     * Records the new connection state of a channel that still has services, and gives them.
     */
    private synchronized List<IVHService> changeState(String channel, ConnectServer.State state) {
        if (mServices.containsKey(channel)) {
            mStates.put(channel, state);
        }
        return servicesOf(channel);
    }

    private synchronized List<IVHService> servicesOf(String channel) {
        List<IVHService> services = mServices.get(channel);
        return services == null ? new ArrayList<IVHService>() : new ArrayList<>(services);
    }

    private void deliver(String channel, String msg) {
        for (IVHService service : servicesOf(channel)) {
            service.onMessage(msg);
        }
    }
}
