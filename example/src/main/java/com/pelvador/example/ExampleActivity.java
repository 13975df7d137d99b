/*
 * Reads the host and channel from the launching intent and writes them, with a fixed user id, into
 * the PelvadorSDK singleton before any document or OPS object is built. It then splits the screen
 * into two equal halves: a VHDocumentContainer on top and a FrameLayout below. A VHDocument joined
 * in stream mode feeds pages to the container through an IDocumentView that logs each step before
 * forwarding it. A VHOPS on the same channel fills the frame with a view for each created
 * container and shows only the active one. onDestroy leaves both.
 */
package com.pelvador.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvador.document.DocumentView;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.ops.IDocumentView;
import com.pelvador.ops.MsgInfo;
import com.pelvador.ops.VHDocument;
import com.pelvador.ops.VHDocumentContainer;
import com.pelvador.ops.VHOPS;

/**
 * What an app does with the library: a VHDocumentContainer for the channel's document page and a
 * frame for VHOPS's views, the active one shown; it prints what it is shown and told.
 */
public class ExampleActivity extends Activity {
    /**
     * Extra keys read in onCreate; ExampleHost fills them from system properties.
     */
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_CHANNEL = "channel";

    private VHDocument mDocument;
    private VHOPS mOps;
    private FrameLayout mFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String host = getIntent().getStringExtra(EXTRA_HOST);
        String channel = getIntent().getStringExtra(EXTRA_CHANNEL);
        // These singleton fields are set before anything calls the server; VHOPSApi reads mHost on
        // every request, so the order matters.
        PelvadorSDK.getInstance().mHost = host;
        PelvadorSDK.getInstance().mDocHost = host;
        PelvadorSDK.getInstance().mUserId = "example-viewer";

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final VHDocumentContainer container = new VHDocumentContainer(this);
        // Height 0 with weight 1 for both children gives the container and the frame half of the
        // vertical space each.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mFrame = new FrameLayout(this);
        root.addView(mFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        mDocument = new VHDocument(channel, "example-token");
        mDocument.setDocumentView(new IDocumentView() {
            @Override
            public void paint(MsgInfo msgInfo) {
                // A null step is logged as a removed document but is still passed on, so the
                // container can drop its page.
                MsgInfo.Step step = msgInfo.steps;
                print(step == null ? "document removed" : "document " + step.hash + " page " + step.currentPage
                        + (step.commands == null ? "" : ", " + step.commands.size() + " command(s)"));
                container.paint(msgInfo);
            }

            @Override
            public void setLogInfo(LogInfo logInfo) {
                container.setLogInfo(logInfo);
            }
        });
        // Only code 1 is logged as connected; any other code is logged as lost.
        mDocument.setOnConnectChangedListener(code -> print("document stream " + (code == 1 ? "connected" : "lost")));
        mDocument.join();

        mOps = new VHOPS(this, channel, "example-room", "example-token");
        mOps.setListener(new VHOPS.EventListener() {
            @Override
            public void onError(int error, int code, String message) {
                print("error " + error + " " + code + " " + message);
            }

            @Override
            public void onEvent(String key, String type, String data) {
                print("event " + key + " " + type + " " + data);
                // For a create event the data is the cid, so the view for that cid is added to the
                // frame.
                if (VHOPS.TYPE_CREATE.equals(type)) {
                    mFrame.addView(mOps.getViewByCid(data));
                } else if (VHOPS.TYPE_ACTIVE.equals(type)) {
                    // Each child of the frame is compared by identity with the active view; the
                    // others get GONE so they take no space, and a null active view hides them
                    // all.
                    DocumentView active = mOps.getActiveView();
                    for (int i = 0; i < mFrame.getChildCount(); i++) {
                        View child = mFrame.getChildAt(i);
                        child.setVisibility(child == active ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
        mOps.join();
    }

    @Override
    protected void onDestroy() {
        // Both objects leave before the activity is torn down, so neither keeps working against a
        // destroyed activity.
        mDocument.leave();
        mOps.leave();
        super.onDestroy();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
