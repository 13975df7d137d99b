package com.pelvador.ops;

import android.app.Activity;
import android.widget.FrameLayout;

import com.pelvador.document.DocumentView;
import com.pelvador.message.ConnectServer;
import com.pelvador.server.StandInServer;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does an app's part for a VHOPS: puts each created view into an attached layout and keeps what
 * the listener hears, as "type data" events and "error code message" errors.
 */
class Client implements VHOPS.EventListener {
    final FrameLayout mFrame;
    final List<String> mEvents = new CopyOnWriteArrayList<>();
    final List<String> mErrors = new CopyOnWriteArrayList<>();
    final List<ConnectServer.State> mStates = new CopyOnWriteArrayList<>();
    VHOPS mOps;

    Client() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mFrame = new FrameLayout(activity);
        activity.setContentView(mFrame);
    }

    /**
     * A live VHOPS on the channel; it restores the channel's watch list but is not joined to its
     * messages.
     */
    static Client restoring(String channel) {
        Client client = new Client();
        client.mOps = new VHOPS(client.mFrame.getContext(), channel, "room1", "token");
        client.mOps.setListener(client);
        return client;
    }

    /**
     * A live VHOPS on the channel, joined to its messages.
     */
    static Client live(String channel, boolean editable) {
        Client client = restoring(channel);
        client.mOps.setEditable(editable);
        client.mOps.setOnConnectChangedListener((state, serverType) -> client.mStates.add(state));
        client.mOps.join();
        return client;
    }

    /**
     * Waits for the restore answer and the message stream.
     */
    Client ready() throws InterruptedException {
        TestSupport.waitFor("the restore and the stream", () -> mStates.contains(ConnectServer.State.CONNECTED)
                && (heard("switchon ") || heard("switchoff ")));
        return this;
    }

    @Override
    public void onError(int error, int code, String message) {
        mErrors.add(error + " " + code + " " + message);
    }

    @Override
    public void onEvent(String key, String type, String data) {
        mEvents.add(type + " " + data);
        if (VHOPS.TYPE_CREATE.equals(type)) {
            mFrame.addView(mOps.getViewByCid(data), new FrameLayout.LayoutParams(400, 300));
        }
    }

    boolean heard(String event) {
        return mEvents.contains(event);
    }

    DocumentView view(String cid) {
        return mOps.getViewByCid(cid);
    }

    /**
     * Adds a view through this editor; gives its cid once the server holds it as the active one.
     */
    String add(StandInServer server, String type, String docId) throws Exception {
        mOps.addView(type, docId, 800, 600);
        String cid = lastCreated();
        TestSupport.waitFor("the active " + type, () -> heard("active " + cid)
                && TestSupport.container(server, mOps.getChannelId(), cid).getInt("active") == 1);
        return cid;
    }

    /**
     * The cid of the last view created.
     */
    String lastCreated() {
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            if (mEvents.get(i).startsWith(VHOPS.TYPE_CREATE + " ")) {
                return mEvents.get(i).substring(VHOPS.TYPE_CREATE.length() + 1);
            }
        }
        return null;
    }
}
