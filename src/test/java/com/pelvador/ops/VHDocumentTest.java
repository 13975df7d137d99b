package com.pelvador.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VHDocumentTest {
    private StandInServer mServer;
    private VHDocument mDocument;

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

    private static String event(String channel, String commands) {
        return "{\"event\":\"Document\",\"channel\":\"" + channel + "\",\"data\":{\"hash\":\"h1\","
                + "\"currentPage\":1,\"width\":200,\"height\":100,\"docId\":\"d1\",\"command\":" + commands + "}}";
    }

    private static String pen(String color, int x0, int y0, int x1, int y1) {
        return "{\"type\":\"pen_command\",\"opt\":{\"color\":\"" + color + "\",\"size\":6},\"path\":[[" + x0 + ","
                + y0 + "],[" + (x0 + x1) / 2 + "," + (y0 + y1) / 2 + "],[" + x1 + "," + y1 + "],[" + x1 + "," + y1 + "]]}";
    }

    @Test
    public void recordModePaintsEventsUntilLeave() throws Exception {
        LogInfo logInfo = new LogInfo();
        PelvadorSDK.getInstance().mLogInfo = logInfo;
        VHDocumentView view = new VHDocumentView(RuntimeEnvironment.getApplication());
        TestSupport.layout(view, 200, 100);
        mDocument = new VHDocument("record1");
        mDocument.setDocumentView(view);
        mDocument.join();
        assertEquals(2, logInfo.type);

        PelvadorSDK.getInstance().sendMsg(event("record1", "[" + pen("#ff0000", 20, 50, 180, 50) + "]"));
        TestSupport.waitFor("the stroke", () -> TestSupport.render(view).getPixel(100, 50) == Color.RED);

        mDocument.leave();
        PelvadorSDK.getInstance().sendMsg(event("record1", "[" + pen("#0000ff", 100, 10, 100, 90) + "]"));
        TestSupport.settle();
        assertNotEquals(Color.BLUE, TestSupport.render(view).getPixel(100, 20));
    }
}
