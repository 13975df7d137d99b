/*
 * Robolectric tests, with native graphics, of VHOPS clients that share a channel on the local
 * server. One group checks how a new client restores the channel's containers from the server's
 * watch list, including a board stored without pageData. Others cover an editor creating,
 * activating and deleting views and what the server stores for each, a follower applying channel
 * messages (a page turn, a stroke, a destroy, delayed handling), the sync switch, the view
 * queries, and errors reported to the listener. Channel traffic from another presenter is injected
 * through send(), and server state is read back through TestSupport before each assertion.
 */
package com.pelvador.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.pelvador.document.DocumentView;
import com.pelvador.framework.PelvadorSDK;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VHOPSLiveTest extends LiveTestBase {
    /**
     * The hash the server reports for a document. A view's mHash must equal it once that view has
     * opened the document.
     */
    private String docHash(String docId) throws Exception {
        return TestSupport.http(mServer, "/api/v2/document/info?access_token=t&document_id=" + docId, null)
                .getJSONObject("data").getString("hash");
    }

    /**
     * Sends a document message as another presenter would.
     */
    private void send(String channel, String data) throws Exception {
        VHOPSApi.sendDocumentMsg(data, "token", channel, "room1", null);
    }

    @Test
    public void restoreRebuildsTheWatchList() throws Exception {
        // Sets up three containers for the restore: an uploaded document, a document whose id
        // "pending1" was never uploaded, and a red board.
        String docId = TestSupport.upload(mFolder.getRoot(), "a.pdf", 100);
        Client editor = live("ch1", true);
        String docCid = editor.add(mServer, "document", docId);
        String pendingCid = editor.add(mServer, "document", "pending1");
        String boardCid = editor.add(mServer, "board", "#ff0000");
        TestSupport.waitFor("the board container", () -> TestSupport.container(mServer, "ch1", boardCid) != null);
        // A stroke from another presenter gives the board one stored pageData entry for the
        // restore to replay.
        send("ch1", "{\"cid\":\"" + boardCid + "\",\"command\":[{\"type\":\"pen\",\"path\":[[1,2]]}]}");
        TestSupport.waitFor("the stored stroke",
                () -> TestSupport.container(mServer, "ch1", boardCid).getJSONArray("pageData").length() == 1);

        // A restoring viewer must rebuild all three containers. It hears switchon first and gets
        // exactly one error, for the pending document, with code 0 and this text. The uploaded
        // document opens with the server's hash, the pending one keeps an empty hash, and the
        // board holds the stored stroke.
        Client viewer = Client.restoring("ch1");
        TestSupport.waitFor("the restored views", () -> viewer.heard("active " + boardCid)
                && viewer.mErrors.size() == 1 && viewer.view(docCid) != null);
        assertEquals("switchon ", viewer.mEvents.get(0));
        assertEquals(VHOPS.ERROR_DOC_EXCEPTION + " 0 jpeg文档待转换 H5文档待转换", viewer.mErrors.get(0));
        assertEquals(docHash(docId), TestSupport.state(viewer.view(docCid), "mHash"));
        assertEquals("", TestSupport.state(viewer.view(pendingCid), "mHash"));
        assertEquals(1, TestSupport.<List<?>>state(viewer.view(boardCid), "mOperations").size());
        assertEquals("board", viewer.view(boardCid).getType());

        Client none = new Client();
        // A VHOPS built directly with false as its last argument must restore nothing. After
        // settling it has heard no events and holds no containers.
        none.mOps = new VHOPS(none.mFrame.getContext(), "ch1", "room1", "token", false);
        none.mOps.setListener(none);
        TestSupport.settle();
        assertTrue(none.mEvents.isEmpty());
        assertTrue(none.mOps.getContainerInfo().isEmpty());
    }

    @Test
    public void restoreTakesABoardWithoutPageData() throws Exception {
        // A one-off server on a port the OS picks (port 0) answers the watch request with a board
        // that has no pageData key. The restore must still create and activate the board, with an
        // empty operation list.
        HttpServer watch = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        watch.createContext("/api/v2/watch", exchange -> {
            byte[] body = ("{\"code\":200,\"data\":{\"switch_status\":1,\"list\":[{\"cid\":\"board-1\",\"is_board\":2,"
                    + "\"active\":1,\"cw\":800,\"ch\":600}]}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        watch.start();
        // getAddress().getPort() gives the port actually bound, and mHost points the SDK at it for
        // this restore.
        PelvadorSDK.getInstance().mHost = "http://127.0.0.1:" + watch.getAddress().getPort();
        try {
            Client viewer = Client.restoring("ch1");
            TestSupport.waitFor("the restored board", () -> viewer.heard("active board-1"));
            TestSupport.settle();
            assertTrue(TestSupport.<List<?>>state(viewer.view("board-1"), "mOperations").isEmpty());
        } finally {
            // Stopping in finally, with no delay, frees the port even when an assertion fails.
            watch.stop(0);
        }
    }

    @Test
    public void editingCreatesActivatesAndDeletesViews() throws Exception {
        String docId = TestSupport.upload(mFolder.getRoot(), "a.pdf", 100);
        Client editor = live("ch1", true);
        String docCid = editor.add(mServer, "document", docId);
        // A document view made by the editor must carry the document type and id, and must be
        // editable.
        DocumentView doc = editor.view(docCid);
        assertEquals("document", doc.getType());
        assertEquals(docId, doc.getDocId());
        assertTrue(doc.isEditable());
        TestSupport.waitFor("the opened document", () -> docHash(docId).equals(TestSupport.state(doc, "mHash")));

        // "nope" is not an uploaded document, so opening it must fail with ERROR_DOC_INFO, code
        // 404 and a JSON body naming this view's cid.
        editor.mOps.addView("document", "nope", 800, 600);
        String nopeCid = editor.lastCreated();
        TestSupport.waitFor("the info error", () -> editor.mErrors.size() == 1);
        // The "<ERROR_DOC_INFO> 404 " prefix is cut off so the rest can be parsed as JSON.
        JSONObject error = new JSONObject(editor.mErrors.get(0).substring((VHOPS.ERROR_DOC_INFO + " 404 ").length()));
        assertEquals(nopeCid, error.getString("cid"));

        String boardCid = editor.add(mServer, "board", "#000000");
        // The board's colour "#000000" must become the view's background, Color.BLACK.
        assertEquals(Color.BLACK, ((ColorDrawable) editor.view(boardCid).getBackground()).getColor());

        // the operate messages reached the channel in their shape
        TestSupport.waitFor("three containers", () -> TestSupport.watch(mServer, "ch1").getJSONArray("list").length() == 3);
        JSONObject board = TestSupport.container(mServer, "ch1", boardCid);
        JSONObject command = board.getJSONArray("command").getJSONObject(0);
        // The stored create marks a board with is_board 2 and a document with 1. A board stores an
        // empty docId, and the board, added last, is active.
        assertEquals(2, command.getInt("is_board"));
        assertEquals("#000000", command.getJSONObject("data").getString("backgroundColor"));
        assertEquals("", board.getString("docId"));
        assertEquals(1, board.getInt("active"));
        JSONObject document = TestSupport.container(mServer, "ch1", docCid);
        assertEquals(1, document.getJSONArray("command").getJSONObject(0).getInt("is_board"));
        assertEquals(docId, document.getString("docId"));

        // activeView returns true only when it changes the active view. A second call for the same
        // cid, or any call for an unknown cid, returns false.
        assertTrue(editor.mOps.activeView(docCid));
        assertFalse(editor.mOps.activeView(docCid));
        assertFalse(editor.mOps.activeView("unknown"));
        TestSupport.waitFor("the active document", () -> TestSupport.container(mServer, "ch1", docCid).getInt("active") == 1);

        // Deleting removes the local view at once, while the server drops its container
        // asynchronously.
        editor.mOps.deleteView(nopeCid);
        assertNull(editor.view(nopeCid));
        TestSupport.waitFor("the deleted container", () -> TestSupport.container(mServer, "ch1", nopeCid) == null);

        // The watermark and background colour set here must apply to a view added afterwards: a
        // green background and the watermark's JSON.
        WatermarkOption watermark = new WatermarkOption();
        watermark.text = "viewer";
        editor.mOps.setWatermark(watermark);
        editor.mOps.setBackgroundColor("#00ff00");
        String greenCid = editor.add(mServer, "document", docId);
        assertEquals(Color.GREEN, ((ColorDrawable) editor.view(greenCid).getBackground()).getColor());
        assertEquals(watermark.toJson(), TestSupport.state(editor.view(greenCid), "mWatermark"));
    }

    @Test
    public void aFollowerAppliesTheChannel() throws Exception {
        String docId = TestSupport.upload(mFolder.getRoot(), "a.pdf", 100);
        Client editor = live("ch1", true);
        Client follower = live("ch1", false);
        String docCid = editor.add(mServer, "document", docId);
        // Each add must reach the follower as an activation of the new cid.
        TestSupport.waitFor("the followed document", () -> follower.heard("active " + docCid));
        String boardCid = editor.add(mServer, "board", "");
        TestSupport.waitFor("the followed views", () -> follower.heard("active " + boardCid)
                && follower.view(docCid) != null && docHash(docId).equals(TestSupport.state(follower.view(docCid), "mHash")));
        // The follower's active container follows the editor's latest add, and none of the
        // follower's views is editable.
        assertEquals(boardCid, follower.mOps.getActiveCid());
        assertEquals("board", follower.view(boardCid).getType());
        assertFalse(follower.view(boardCid).isEditable());

        // A ready command for a cid the follower has never seen must make it create and activate
        // that document.
        send("ch1", "{\"cid\":\"document-r1\",\"docId\":\"" + docId + "\",\"command\":[{\"event\":\"ready\",\"type\":\"ready\",\"is_board\":1,\"data\":{\"backgroundColor\":\"#ffffff\"}}]}");
        TestSupport.waitFor("the ready document", () -> follower.heard("active document-r1"));
        // A flipOver message with currentPage 3 must turn the follower's document to page 3 and
        // store the pageData string as sent.
        send("ch1", "{\"cid\":\"" + docCid + "\",\"flipOver\":1,\"currentPage\":3,\"pageData\":[{\"page\":3}]}");
        send("ch1", "{\"cid\":\"" + boardCid + "\",\"command\":[{\"type\":\"pen\",\"path\":[[1,2]]}]}");
        TestSupport.waitFor("the turned page", () -> "[{\"page\":3}]".equals(TestSupport.state(follower.view(docCid), "mAllPageData")));
        assertEquals(3, (int) TestSupport.<Integer>state(follower.view(docCid), "mPage"));
        TestSupport.waitFor("the stroke", () -> TestSupport.<List<?>>state(follower.view(boardCid), "mOperations")
                .stream().anyMatch(o -> o.toString().contains("\"path\":[[1,2]]")));
        // the editor skips the echoes of its own messages, but not a page turn
        assertEquals(1, TestSupport.<List<?>>state(editor.view(docCid), "mOperations").size());

        // Deleting on the editor must reach the follower as a destroy, and the follower then drops
        // its view.
        editor.mOps.deleteView(boardCid);
        TestSupport.waitFor("the destroyed board", () -> follower.heard("destroy " + boardCid));
        assertNull(follower.view(boardCid));

        // With a deal time of 300, the follower holds incoming messages. The test expects exactly
        // one more operation only after the main looper is idled a further 300 ms beyond settling.
        follower.mOps.setDealTime(300);
        send("ch1", "{\"cid\":\"" + docCid + "\",\"command\":[{\"type\":\"pen\",\"path\":[[5,6]]}]}");
        TestSupport.settle();
        int seen = TestSupport.<List<?>>state(follower.view(docCid), "mOperations").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(seen + 1, TestSupport.<List<?>>state(follower.view(docCid), "mOperations").size());
    }

    @Test
    public void theSyncSwitchReachesTheChannel() throws Exception {
        Client editor = live("ch1", true);
        Client follower = live("ch1", false);
        // A follower's switchOff must not reach the channel, so switch_status stays 1.
        follower.mOps.switchOff();
        TestSupport.settle();
        assertEquals(1, TestSupport.watch(mServer, "ch1").getInt("switch_status"));

        editor.mOps.switchOff();
        // The editor's listener hears "switchoff null" while the follower hears "switchoff " with
        // an empty argument, and the server stores 0.
        TestSupport.waitFor("switch off", () -> editor.heard("switchoff null") && follower.heard("switchoff "));
        assertEquals(0, TestSupport.watch(mServer, "ch1").getInt("switch_status"));
        Client later = live("ch1", false);
        // A client joining while the switch is off must hear switchoff as its first event.
        assertEquals("switchoff ", later.mEvents.get(0));

        editor.mOps.switchOn();
        TestSupport.waitFor("switch on", () -> editor.heard("switchon null") && follower.heard("switchon "));
        assertEquals(1, TestSupport.watch(mServer, "ch1").getInt("switch_status"));
        TestSupport.settle();
        // Switching on must not replay the earlier switchoff, so the editor heard it exactly once.
        assertEquals(1, editor.mEvents.stream().filter("switchoff null"::equals).count());
    }

    @Test
    public void theViewsAnswerQueries() throws Exception {
        String docId = TestSupport.upload(mFolder.getRoot(), "a.pdf", 100);
        String otherId = TestSupport.upload(mFolder.getRoot(), "b.pdf", 200);
        Client editor = live("ch1", true);
        String boardCid = editor.add(mServer, "board", "");
        String docCid = editor.add(mServer, "document", docId);
        // The latest added view is the active one, and getDocId is expected to return the active
        // container's cid.
        assertEquals(docCid, editor.mOps.getActiveCid());
        assertEquals(docCid, editor.mOps.getDocId());
        assertSame(editor.view(docCid), editor.mOps.getActiveView());
        // getContainerInfo maps each cid to its view, here the board and the document.
        assertEquals(2, editor.mOps.getContainerInfo().size());
        assertSame(editor.view(boardCid), editor.mOps.getContainerInfo().get(boardCid));

        TestSupport.waitFor("the document", () -> docHash(docId).equals(TestSupport.state(editor.view(docCid), "mHash")));
        // setDoc loads another document into the active document view, which then carries the
        // other document's hash.
        editor.mOps.setDoc(otherId);
        TestSupport.waitFor("the other document", () -> docHash(otherId).equals(TestSupport.state(editor.view(docCid), "mHash")));

        // resetContainerInfo drops every view and leaves no active view.
        editor.mOps.resetContainerInfo();
        assertNull(editor.mOps.getActiveView());
        assertNull(editor.view(boardCid));
    }

    @Test
    public void failuresReachOnError() throws Exception {
        // An empty channel id makes the watch request answer with code 400, which reaches onError
        // as "400 0 ...".
        Client channelless = Client.restoring("");
        TestSupport.waitFor("the non-200 answer", () -> channelless.mErrors.size() == 1);
        assertTrue(channelless.mErrors.get(0).startsWith("400 0 "));

        // With the server stopped, the restore must fail with ERROR_CONNECT, code 0 and this
        // message.
        mServer.stop();
        Client offline = Client.restoring("ch1");
        TestSupport.waitFor("the network failure", () -> offline.mErrors.size() == 1);
        assertEquals(VHOPS.ERROR_CONNECT + " 0 Network request failed ！", offline.mErrors.get(0));
    }
}
