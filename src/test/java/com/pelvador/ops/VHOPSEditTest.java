/*
 * Robolectric tests that run VHOPS clients against the local server from LiveTestBase and check
 * what reaches the channel and the server. A stroke, an undo and a redo on an editor's view must
 * appear as operations on a follower's view, and a page turn must produce logged reports. Uploads
 * must be checked for type and size before they are stored, and a special message and a lost
 * connection must reach the client. Because sends finish asynchronously, most checks first wait
 * with TestSupport.waitFor until a condition holds and then assert. The static helpers
 * getExtensionName and unCompress are pinned at the end.
 */
package com.pelvador.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.message.ConnectServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VHOPSEditTest extends LiveTestBase {
    /**
     * Sends one finger gesture to the view, with xy holding x,y pairs. For example (10,10, 20,20,
     * 30,30) gives DOWN at 10,10, MOVE at 20,20 and UP at 30,30.
     */
    private static void stroke(View view, float... xy) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The i == 0 test comes first, so a single pair gives only an ACTION_DOWN and never an
            // UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares the down time now, and its event time is now + i, so the times
            // rise by 2 ms per pair and the events stay ordered.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, action, xy[i], xy[i + 1], 0));
        }
    }

    /**
     * The operations the given client's view of cid holds, read as its mOperations state. The edit
     * test counts and inspects these.
     */
    private static List<String> operations(Client client, String cid) throws Exception {
        return TestSupport.state(client.view(cid), "mOperations");
    }

    @Test
    public void localEditsReachTheChannel() throws Exception {
        Client editor = live("ch1", true);
        Client follower = live("ch1", false);
        String boardCid = editor.add(mServer, "board", "");
        // The follower's board already holds two operations before any edit, the followed create
        // and active named in the wait below.
        int before = 2;
        TestSupport.waitFor("the followed create and active", () -> operations(follower, boardCid).size() == before);

        // A three-point stroke, an undo and a redo must each arrive as one operation, so the
        // follower's count grows by three.
        stroke(editor.view(boardCid), 10, 10, 20, 20, 30, 30);
        editor.mOps.undo();
        editor.mOps.redo();
        TestSupport.waitFor("the stroke, undo and redo", () -> operations(follower, boardCid).size() == before + 3);
        // the three sends may overtake each other
        List<String> sent = operations(follower, boardCid).subList(before, before + 3);
        // The pen operation is picked by content rather than by position, and get() fails the test
        // if none arrived.
        JSONObject pen = new JSONObject(sent.stream().filter(o -> o.contains("\"pen\"")).findFirst().get());
        // The follower must receive the stroke's points in drawing order, written as whole
        // numbers.
        assertEquals("[[10,10],[20,20],[30,30]]", pen.getJSONArray("command").getJSONObject(0).getJSONArray("path").toString());
        // Besides the command, the forwarded message must carry an empty docId for a board, pf
        // android and switch true.
        assertEquals("", pen.getString("docId"));
        assertEquals("android", pen.getString("pf"));
        assertTrue(pen.getBoolean("switch"));
        assertTrue(sent.stream().anyMatch(o -> o.contains("\"type\":\"undo\"")));
        assertTrue(sent.stream().anyMatch(o -> o.contains("\"type\":\"redo\"")));

        // an emptied undo history and a non-editable view send nothing
        editor.mOps.resetUndoManagerData();
        // This undo comes right after the history was cleared, so there is nothing left to undo.
        editor.mOps.undo();
        // The follower's view is not editable, so this stroke must not be sent.
        stroke(follower.view(boardCid), 5, 5, 6, 6);
        // Here the expected outcome is that nothing arrives, which cannot be waited for, so the
        // test settles and then checks that the count is unchanged.
        TestSupport.settle();
        assertEquals(before + 3, operations(follower, boardCid).size());

        // The server's stored container for the board must hold one pageData entry for each of the
        // three sends above.
        TestSupport.waitFor("the stored strokes", () -> TestSupport.container(mServer, "ch1", boardCid)
                .getJSONArray("pageData").length() == 3);
        // Calling resetWatchInfo on both clients must empty the stored pageData. A client joining
        // afterwards must then rebuild the board with no operations.
        follower.mOps.resetWatchInfo();
        editor.mOps.resetWatchInfo();
        TestSupport.waitFor("the emptied strokes", () -> TestSupport.container(mServer, "ch1", boardCid)
                .getJSONArray("pageData").length() == 0);
        Client later = live("ch1", false);
        // The null check keeps the condition false, instead of throwing, until the late client has
        // created the view.
        TestSupport.waitFor("the restored board", () -> later.view(boardCid) != null && later.view(boardCid).getType().equals("board"));
        assertTrue(operations(later, boardCid).isEmpty());
    }

    @Test
    public void pageChangesSendReports() throws Exception {
        String docId = TestSupport.upload(mFolder.getRoot(), "a.pdf", 100);
        Client editor = live("ch1", true);
        Client follower = live("ch1", false);
        String docCid = editor.add(mServer, "document", docId);
        TestSupport.waitFor("the followed document", () -> follower.view(docCid) != null);
        // Sends the message as another presenter would, naming currentPage 2. The follower must
        // then turn to page 2 and report it.
        VHOPSApi.sendDocumentMsg("{\"cid\":\"" + docCid + "\",\"currentPage\":2,\"command\":[{\"type\":\"pen\"}]}",
                "token", "ch1", "room1", null);
        List<String> pages = new ArrayList<>();
        TestSupport.waitFor("the reports", () -> {
            // Each logged report must carry k equal to DOC_K and a Base64 token holding JSON with
            // doc_id and page_number. Each one is collected as "docId/page".
            JSONArray reports = TestSupport.http(mServer, "/api/log", null).getJSONArray("data");
            // The list is rebuilt on every try, so a retried condition does not count reports
            // twice.
            pages.clear();
            for (int i = 0; i < reports.length(); i++) {
                assertEquals(VHOPS.DOC_K, reports.getJSONObject(i).getString("k"));
                JSONObject report = new JSONObject(new String(Base64.decode(
                        reports.getJSONObject(i).getString("token"), Base64.NO_WRAP)));
                pages.add(report.getString("doc_id") + "/" + report.getInt("page_number"));
            }
            // The condition holds once there are at least three reports. The list is then sorted
            // because the reports may arrive in any order, and more than three would fail the
            // equality.
            return pages.size() >= 3;
        });
        // the editor and the follower each opened page 0, the follower then turned to page 2
        assertEquals(List.of(docId + "/0", docId + "/0", docId + "/2"), pages.stream().sorted().toList());
    }

    /**
     * Records the upload callback's outcome as one string: "id <documentId>" on success, or
     * "<code> <message>" on failure. mProgress stays at -1 until the first progress call.
     */
    private static class Upload implements VHOPS.DocUploadCallback {
        String mResult;
        long mProgress = -1;
        boolean mDone;

        @Override
        public void onSuccess(String documentId) {
            mResult = "id " + documentId;
        }

        @Override
        public void onFailure(int code, String message) {
            mResult = code + " " + message;
        }

        @Override
        public void onProgress(long current, long total, boolean done) {
            mProgress = current;
            // Every progress call overwrites mDone, so it ends up true only if the last call
            // reported done with current equal to total.
            mDone = done && current == total;
        }
    }

    /**
     * Writes a file of size zero bytes under the test folder and uploads it, renamed when rename
     * is not null. It returns once success or failure has set mResult.
     */
    private Upload upload(String name, int size, String rename) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        Files.write(file.toPath(), new byte[size]);
        Upload upload = new Upload();
        VHOPS.upload(file.getPath(), rename, "token", upload);
        TestSupport.waitFor("the upload answer", () -> upload.mResult != null);
        return upload;
    }

    @Test
    public void uploadChecksAndStoresTheFile() throws Exception {
        // The limit is 1048576 bytes, and getUploadConfig must report it together with the SDK's
        // documentExt.
        PelvadorSDK.getInstance().documentMaxSize = 1048576;
        assertEquals("{\"ext\":\"" + PelvadorSDK.getInstance().documentExt + "\",\"maxSize\":1048576}", VHOPS.getUploadConfig());
        // The .exe extension is refused with code 590000.
        assertEquals("590000 document type error", upload("a.exe", 10, null).mResult);
        // 1048577 bytes is one byte over the limit, so the upload is refused with code 590001 and
        // this exact message text.
        assertEquals("590001 The maximum file size is  1M", upload("big.pdf", 1048577, null).mResult);
        // The oversized file is refused before any progress callback, so mProgress keeps its
        // initial -1.
        assertEquals(-1, upload("big.pdf", 1048577, null).mProgress);

        Upload done = upload("a.pdf", 100000, "report");
        assertTrue(done.mDone);
        // substring(3) drops the "id " prefix that Upload.onSuccess adds, leaving the document id.
        String id = done.mResult.substring(3);
        JSONObject info = TestSupport.http(mServer, "/api/v2/document/info?document_id=" + id, null).getJSONObject("data");
        // The rename "report" keeps the uploaded file's extension, giving "report.pdf". The size
        // must match the 100000 bytes written.
        assertEquals("report.pdf", info.getString("file_name"));
        assertEquals(100000, info.getInt("size"));

        // a body code other than 200, and an answer that is no JSON (the server's page image)
        String host = PelvadorSDK.getInstance().mHost;
        // The host is changed only for the two failing uploads below. These tests do not put it
        // back.
        PelvadorSDK.getInstance().mHost = host + "/nowhere";
        assertEquals("404 no such path", upload("a.pdf", 10, null).mResult);
        PelvadorSDK.getInstance().mHost = host + "/h/1.jpg?";
        assertEquals("-2 Error json", upload("a.pdf", 10, null).mResult);
    }

    @Test
    public void connectionAndSpecialMessages() throws Exception {
        // Sends the special message from a client that was created with false, and expects the
        // server to record it with the channel's room and channel ids.
        Client client = live("ch1", false);
        client.mOps.sendSpecial();
        TestSupport.waitFor("the special message", () -> TestSupport.http(mServer, "/api/v2/special", null)
                .getJSONArray("data").length() == 1);
        JSONObject special = TestSupport.http(mServer, "/api/v2/special", null).getJSONArray("data").getJSONObject(0);
        assertEquals("room1", special.getString("room_id"));
        assertEquals("ch1", special.getString("channel_id"));

        // Stopping the server must drop the stream. The first state recorded must still be
        // CONNECTED, and a send made afterwards must fail with ERROR_SEND and code -1.
        mServer.stop();
        TestSupport.waitFor("the lost stream", () -> client.mStates.contains(ConnectServer.State.DISCONNECTED));
        assertEquals(ConnectServer.State.CONNECTED, client.mStates.get(0));
        client.mOps.sendSpecial();
        TestSupport.waitFor("the failed send", () -> client.mErrors.contains(VHOPS.ERROR_SEND + " -1 Network request failed ！"));
    }

    @Test
    public void extensionNamesAndGzip() throws Exception {
        // The extension is the text after the last dot: "a." gives "" and ".cfg" gives "cfg". A
        // name with no dot, or null, gives "".
        assertEquals("pdf", VHOPS.getExtensionName("a.b.pdf"));
        assertEquals("", VHOPS.getExtensionName("a."));
        assertEquals("cfg", VHOPS.getExtensionName(".cfg"));
        assertEquals("", VHOPS.getExtensionName("noext"));
        assertEquals("", VHOPS.getExtensionName(null));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write("{\"cuepoint\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        // The gzip bytes are passed in an ISO-8859-1 string, which maps each byte 0 to 255 to
        // exactly one char. unCompress must undo both steps.
        assertEquals("{\"cuepoint\":[]}", VHOPS.unCompress(new String(out.toByteArray(), StandardCharsets.ISO_8859_1)));
        // An empty input gives an empty string and a null input gives null, without any
        // decompression.
        assertEquals("", VHOPS.unCompress(""));
        assertNull(VHOPS.unCompress(null));
    }
}
