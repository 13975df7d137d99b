package com.pelvador.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VHDocumentTest {
    private StandInServer mServer;
    private VHDocument mDocument;
    /**
     * Connection codes in the order the listener heard them; the tests treat 1 as connected and 0
     * as lost.
     */
    private final List<Integer> mCodes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.start();
    }

    @After
    public void tearDown() {
        if (mDocument != null) {
            mDocument.leave();
        }
        mServer.stop();
    }

    /**
     * Every event has hash h1, docId d1 and a 200x100 document; commands is raw JSON array text
     * inserted verbatim.
     */
    private static String event(String channel, int page, String commands) {
        return "{\"event\":\"Document\",\"channel\":\"" + channel + "\",\"data\":{\"hash\":\"h1\",\"currentPage\":"
                + page + ",\"width\":200,\"height\":100,\"docId\":\"d1\",\"command\":" + commands + "}}";
    }

    /**
     * path is raw JSON too, so tests can pass either [x,y] pairs or {"x","y"} objects.
     */
    private static String command(String type, String color, int size, String content, String path) {
        return "{\"type\":\"" + type + "\",\"opt\":{\"color\":\"" + color + "\",\"size\":" + size
                + ",\"content\":\"" + content + "\"},\"path\":" + path + "}";
    }

    private static final String RED_LINE = command("pen_command", "#ff0000", 6, "", "[[20,50],[60,50],[100,50],[180,50]]");

    /**
     * Joins a stream-mode document on the channel with the given screen, once the channel shows
     * page 1 of "h1", and waits for the message stream.
     */
    private void joinStream(String channel, IDocumentView view) throws Exception {
        // Page 1 is published before join, so the channel already has a current page when the
        // document asks for it.
        TestSupport.http(mServer, "/msg/publish?channel=" + channel, event(channel, 1, "[]"));
        mDocument = new VHDocument(channel, "token");
        mDocument.setDocumentView(view);
        mDocument.setOnConnectChangedListener(code -> mCodes.add(code));
        mDocument.join();
        TestSupport.waitFor("the stream", () -> mCodes.contains(1));
    }

    private void publish(String channel, int page, String commands) throws Exception {
        TestSupport.http(mServer, "/msg/publish?channel=" + channel, event(channel, page, commands));
    }

    /**
     * The colour shown at document point (x, y); both screens are 400x400 and show the 200x100
     * document at scale 2, 100 pixels down.
     */
    private static int at(View screen, int x, int y) {
        // For example, point (100, 50): the 200x100 document at scale 2 is 400x200, centred in 400
        // height with (400 - 200) / 2 = 100 above, so it is read at pixel (200, 200).
        return shown(screen, x * 2, 100 + y * 2);
    }

    /**
     * The colour shown at screen pixel (x, y) of the 400x400 screen.
     */
    private static int shown(View screen, int x, int y) {
        // The view is laid out again before every render, so reads also work on a view that was
        // never laid out, and render gets a real width and height.
        TestSupport.layout(screen, 400, 400);
        return TestSupport.render(screen).getPixel(x, y);
    }

    /**
     * The live events of one channel, each checked where it lands on the screen.
     */
    private void showLiveEvents(View screen) throws Exception {
        // The blue line uses the object form of points, running down x 40 from y 10 to 90.
        publish("live1", 1, "[" + RED_LINE + "," + command("pen_command", "#0000ff", 4, "",
                "[{\"x\":40,\"y\":10},{\"x\":40,\"y\":40},{\"x\":40,\"y\":70},{\"x\":40,\"y\":90}]") + "]");
        TestSupport.waitFor("the red line", () -> at(screen, 100, 50) == Color.RED);
        assertEquals(Color.BLUE, at(screen, 40, 20));
        // The page image's colour above the red line, kept to tell page 2 apart later; alpha 255
        // shows the image is opaque there.
        int page1 = at(screen, 100, 15);
        assertEquals(255, Color.alpha(page1));

        publish("live1", 1, "[" + command("pen_command", "#00ff00", 10, "", "[[150,20]]") + ","
                + command("text_command", "#000000", 30, "MMMM", "[[60,95]]") + "]");
        TestSupport.waitFor("the dot", () -> at(screen, 150, 20) == Color.GREEN);
        Bitmap shown = TestSupport.render(screen);
        int dark = 0;
        // Screen x 120..239 and y 250..289 are document x 60..119 and y 75..94, the area just
        // above the text's point at (60, 95).
        for (int x = 120; x < 240; x++) {
            for (int y = 250; y < 290; y++) {
                dark += shown.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        assertTrue("the text is drawn", dark > 50);

        // The eraser runs down x 100 through the red line, so only that part goes and x 160 stays
        // red.
        publish("live1", 1, "[" + command("eraser_command", "", 0, "", "[[100,30],[100,70]]") + "]");
        TestSupport.waitFor("the erased middle", () -> at(screen, 100, 50) != Color.RED);
        assertEquals(Color.RED, at(screen, 160, 50));

        // A clear drops every stroke, so both the red and the blue line go.
        publish("live1", 1, "[{\"type\":\"clear_command\"}]");
        TestSupport.waitFor("the cleared layer", () -> at(screen, 160, 50) != Color.RED);
        assertNotEquals(Color.BLUE, at(screen, 40, 20));

        publish("live1", 2, "[]");
        // The pixel must change and still be opaque, so a page 2 image was drawn, not a blank.
        TestSupport.waitFor("page 2", () -> at(screen, 100, 15) != page1 && Color.alpha(at(screen, 100, 15)) == 255);
    }

    @Test
    public void streamModeShowsTheChannelInTheContainer() throws Exception {
        VHDocumentContainer container = new VHDocumentContainer(RuntimeEnvironment.getApplication());
        TestSupport.layout(container, 400, 400);
        joinStream("live1", container);
        // the current page is loaded from the watch call, scaled to the container's own size
        TestSupport.waitFor("the current page", () -> container.getChildCount() == 1
                && ((VHDocumentView2) container.getChildAt(0)).getDrawable() != null);

        showLiveEvents(container);

        // A Document event with no data removes the page, and the container drops its only child.
        TestSupport.http(mServer, "/msg/publish?channel=live1", "{\"event\":\"Document\",\"channel\":\"live1\"}");
        TestSupport.waitFor("the page removed", () -> container.getChildCount() == 0);
    }

    @Test
    public void zeroSizedEventsKeepEarlierStrokesInTheContainer() throws Exception {
        VHDocumentContainer container = new VHDocumentContainer(RuntimeEnvironment.getApplication());
        TestSupport.layout(container, 400, 400);
        joinStream("zero1", container);
        // a size of 0 is the container's own 400x400, shown at scale 1
        String zero = event("zero1", 1, "[" + command("pen_command", "#ff0000", 6, "", "[[10,10],[50,10],[100,10],[150,10]]") + "]")
                .replace("\"width\":200,\"height\":100", "\"width\":0,\"height\":0");
        TestSupport.http(mServer, "/msg/publish?channel=zero1", zero);
        TestSupport.waitFor("the red stroke", () -> shown(container, 100, 10) == Color.RED);

        // ",10]" becomes ",100]" in each point, so [[10,10],...,[150,10]] becomes
        // [[10,100],...,[150,100]] and the blue line lies 90 pixels below the red one.
        TestSupport.http(mServer, "/msg/publish?channel=zero1", zero.replace("#ff0000", "#0000ff").replace(",10]", ",100]"));
        TestSupport.waitFor("the blue stroke", () -> shown(container, 100, 100) == Color.BLUE);
        // The second 0-sized event keeps the red stroke drawn by the first.
        assertEquals(Color.RED, shown(container, 100, 10));

        // after an event without data removes the page, a 0-sized event lays out a new one
        TestSupport.http(mServer, "/msg/publish?channel=zero1", "{\"event\":\"Document\",\"channel\":\"zero1\"}");
        TestSupport.waitFor("the page removed", () -> container.getChildCount() == 0);
        TestSupport.http(mServer, "/msg/publish?channel=zero1", zero);
        TestSupport.waitFor("the red stroke again", () -> shown(container, 100, 10) == Color.RED);
    }

    @Test
    public void streamModeShowsTheChannelInADocumentView() throws Exception {
        VHDocumentView view = new VHDocumentView(RuntimeEnvironment.getApplication());
        TestSupport.layout(view, 400, 400);
        joinStream("live1", view);
        TestSupport.waitFor("the current page", () -> view.getDrawable() != null);

        showLiveEvents(view);

        TestSupport.http(mServer, "/msg/publish?channel=live1", "{\"event\":\"Document\",\"channel\":\"live1\"}");
        // A plain document view keeps itself on removal and just turns transparent where the page
        // was.
        TestSupport.waitFor("the page removed", () -> Color.alpha(at(view, 100, 15)) == 0);
    }

    @Test
    public void recordModePaintsEventsUntilLeave() throws Exception {
        LogInfo logInfo = new LogInfo();
        PelvadorSDK.getInstance().mLogInfo = logInfo;
        VHDocumentView view = new VHDocumentView(RuntimeEnvironment.getApplication());
        TestSupport.layout(view, 400, 400);
        mDocument = new VHDocument("record1");
        mDocument.setDocumentView(view);
        mDocument.join();
        // Joining in record mode sets the type of the SDK's LogInfo to 2.
        assertEquals(2, logInfo.type);

        PelvadorSDK.getInstance().sendMsg(event("record1", 1, "[" + RED_LINE + "]"));
        TestSupport.waitFor("the stroke", () -> at(view, 100, 50) == Color.RED);

        mDocument.leave();
        // The same line moved to y 60 is sent after leave; settle lets it run out, and it must not
        // be painted.
        PelvadorSDK.getInstance().sendMsg(event("record1", 1, "[" + RED_LINE.replace("50]", "60]") + "]"));
        TestSupport.settle();
        assertNotEquals(Color.RED, at(view, 100, 60));
    }

    @Test
    public void strokesPaintedBeforeLayoutAreScaledAndDotsTakeTheStrokeWidth() throws Exception {
        VHDocumentView view = new VHDocumentView(RuntimeEnvironment.getApplication());
        mDocument = new VHDocument("record1");
        mDocument.setDocumentView(view);
        mDocument.join();
        // The second command is a single point with no opt, checked at (150, 20) after the view is
        // first laid out.
        PelvadorSDK.getInstance().sendMsg(event("record1", 1, "[" + RED_LINE + ",{\"type\":\"pen_command\",\"path\":[[150,20]]}]"));
        // at() lays the view out only now
        TestSupport.waitFor("the stroke", () -> at(view, 100, 50) == Color.RED);
        assertEquals(Color.RED, at(view, 150, 20));
    }

    @Test
    public void connectionChangesReachTheListener() throws Exception {
        joinStream("live1", new VHDocumentView(RuntimeEnvironment.getApplication()));
        // Stopping the server drops the stream, so the listener hears 0 after the 1 from joining.
        mServer.stop();
        TestSupport.waitFor("the lost stream", () -> mCodes.contains(0));
        assertEquals(1, (int) mCodes.get(0));
    }

    @Test
    public void eachNewPageSendsOneReport() throws Exception {
        VHDocumentContainer container = new VHDocumentContainer(RuntimeEnvironment.getApplication());
        TestSupport.layout(container, 400, 400);
        joinStream("live1", container);
        // Joining reports the current page 1 once.
        TestSupport.waitFor("the report of the current page", () -> reports().length() == 1);
        // Page 1 again adds no report and page 2 adds one; settle then checks that no third report
        // follows.
        publish("live1", 1, "[]");
        publish("live1", 2, "[]");
        TestSupport.waitFor("two reports", () -> reports().length() == 2);
        TestSupport.settle();
        JSONArray reports = reports();
        assertEquals(2, reports.length());
        for (int i = 0; i < 2; i++) {
            JSONObject report = new JSONObject(new String(Base64.decode(
                    reports.getJSONObject(i).getString("token"), Base64.NO_WRAP)));
            assertEquals("d1", report.getString("doc_id"));
            assertEquals(i + 1, report.getInt("page_number"));
            assertEquals(1, report.getInt("service_names"));
            assertEquals("user1", report.getString("uid"));
        }
    }

    private JSONArray reports() throws Exception {
        return TestSupport.http(mServer, "/api/log", null).getJSONArray("data");
    }

    @Test
    public void joinRules() throws Exception {
        // a channel that has shown nothing: the watch answer is not 200 and nothing is shown
        VHDocumentContainer container = new VHDocumentContainer(RuntimeEnvironment.getApplication());
        TestSupport.layout(container, 400, 400);
        mDocument = new VHDocument("empty1", "token");
        mDocument.setDocumentView(container);
        mDocument.setOnConnectChangedListener(code -> mCodes.add(code));
        mDocument.join();
        TestSupport.waitFor("the stream", () -> mCodes.contains(1));
        TestSupport.settle();
        assertEquals(0, container.getChildCount());

        // an empty channel id does not join
        List<Integer> codes = new ArrayList<>();
        // With an empty channel id, join never connects, so no code at all is heard.
        VHDocument none = new VHDocument("", "token");
        none.setOnConnectChangedListener(code -> codes.add(code));
        none.join();
        TestSupport.settle();
        assertTrue(codes.isEmpty());
    }

    @Test
    public void aMalformedCommandDropsTheMessage() throws Exception {
        VHDocumentView view = new VHDocumentView(RuntimeEnvironment.getApplication());
        TestSupport.layout(view, 400, 400);
        mDocument = new VHDocument("record1");
        mDocument.setDocumentView(view);
        mDocument.join();
        // The leading 1 is not a command object, so the whole message is dropped, the valid red
        // line with it.
        PelvadorSDK.getInstance().sendMsg(event("record1", 1, "[1," + RED_LINE + "]"));
        TestSupport.settle();
        assertNotEquals(Color.RED, at(view, 100, 50));
        // The same line sent alone is painted, so the earlier bad message did not stop the
        // document.
        PelvadorSDK.getInstance().sendMsg(event("record1", 1, "[" + RED_LINE + "]"));
        TestSupport.waitFor("the stroke", () -> at(view, 100, 50) == Color.RED);
    }
}
