/*
 * Tests playback: a player replays what an editor on channel live9 recorded as cue points on the
 * server. The player is built with the playback constructor, given a cue file, and driven by
 * setTime or seekTo. Creates, activations, switch changes and destroys must then fire once the
 * time passes each cue's recorded time. cue() looks up a recorded time by keywords, so each check
 * targets a moment just before or after one action.
 */
package com.pelvador.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class VHOPSPlaybackTest extends LiveTestBase {
    /**
     * A fresh editing client on live9, made before each test, whose actions are recorded as cue
     * points.
     */
    private Client mEditor;

    @Before
    public void startEditor() throws Exception {
        mEditor = live("live9", true);
    }

    /**
     * The time in ms, rounded down, of the first recorded cue whose text holds the given words.
     */
    private long cue(String... words) throws Exception {
        JSONArray cues = new JSONObject(TestSupport.http(mServer, "/cue/live9.json", null).toString()).getJSONArray("cuepoint");
        // The labelled continue moves on to the next cue as soon as one word is missing, so only a
        // cue whose content2 holds every word is returned.
        next:
        for (int i = 0; i < cues.length(); i++) {
            for (String word : words) {
                if (!cues.getJSONObject(i).getString("content2").contains(word)) {
                    continue next;
                }
            }
            // created_at is in seconds and is floored to ms. For example 12.3456 gives 12345.
            return (long) Math.floor(cues.getJSONObject(i).getDouble("created_at") * 1000);
        }
        throw new NoSuchElementException("no cue with " + String.join(" ", words));
    }

    private Client player(String file) throws Exception {
        Client player = new Client();
        player.mOps = new VHOPS("token", player.mFrame.getContext(), "live9", null);
        player.mOps.setListener(player);
        // This tick comes before any cue file is set, so the player must hear nothing but the
        // readiness event.
        player.mOps.setTime(1000000);
        player.mOps.setCue_point(mServer.getHost() + "/cue/" + file);
        TestSupport.waitFor("the cue file", () -> player.heard("VodDocInited null"));
        assertEquals("ticks before the cue file do nothing", 1, player.mEvents.size());
        return player;
    }

    @Test
    public void playbackReplaysTheRecordedChannel() throws Exception {
        String docId = TestSupport.upload(mFolder.getRoot(), "a.pdf", 100);
        String docCid = mEditor.add(mServer, "document", docId);
        // The 200 ms pauses keep each recorded action at a distinct, later time than the one
        // before.
        Thread.sleep(200);
        String boardCid = mEditor.add(mServer, "board", "");
        Thread.sleep(200);
        mEditor.mOps.switchOff();
        TestSupport.waitFor("switch off", () -> mEditor.heard("switchoff null"));
        Thread.sleep(200);
        mEditor.mOps.switchOn();
        TestSupport.waitFor("switch on", () -> mEditor.heard("switchon null"));
        Thread.sleep(200);
        mEditor.mOps.deleteView(boardCid);
        TestSupport.waitFor("the destroy cue", () -> cue("destroy") > 0);

        Client player = player("live9.json");
        // an active message may overtake its create
        player.mOps.setTime(Math.max(cue(docCid, "create"), cue(docCid, "active")) + 1);
        assertTrue(player.heard("create " + docCid));
        assertTrue(player.heard("active " + docCid));
        // The replayed document view must be switched to playback mode and given the loaded cue
        // data.
        TestSupport.waitFor("the playback view", () -> TestSupport.<Boolean>state(player.view(docCid), "mIsVod"));
        assertEquals("document", player.view(docCid).getType());
        assertTrue(TestSupport.<String>state(player.view(docCid), "mVodData").contains("cuepoint"));

        long boardActive = Math.max(cue(boardCid, "create"), cue(boardCid, "active"));
        player.mOps.setTime(boardActive + 1);
        assertTrue(player.heard("active " + boardCid));
        assertEquals(boardCid, player.mOps.getActiveCid());
        // vodTime is given in seconds. For example a time of 5001 ms arrives as 5.001.
        assertEquals((boardActive + 1) / 1000.0, TestSupport.<Double>state(player.view(boardCid), "mVodTime"), 0);

        long switchOn = cue("switchon");
        // Setting the time exactly at a cue's time does not fire that cue; only a later time does.
        player.mOps.setTime(switchOn);
        assertFalse("the switch was already off", player.heard("switchoff "));
        assertFalse("the window is half open", player.heard("switchon "));
        player.mOps.setTime(switchOn + 1);
        assertTrue(player.heard("switchon "));
        player.mOps.setTime(cue("destroy") + 1);
        assertTrue(player.heard("destroy " + boardCid));
        assertNull(player.view(boardCid));

        // Seeking back to just before the switchoff must rebuild the state at that point, with the
        // switch off and the document view present.
        player.mOps.seekTo(cue("switchoff") - 1);
        assertTrue(player.heard("switchoff null"));
        assertNotNull(player.view(docCid));
    }

    @Test
    public void gzipCueFileAndKeywordOrder() throws Exception {
        // a cue naming both create and active is filed as a create, which activates nothing
        VHOPSApi.sendDocumentMsg("{\"cid\":\"board-k\",\"command\":[{\"type\":\"active\",\"event\":\"operate\","
                + "\"is_board\":2,\"data\":{\"note\":\"create\"}}]}", "token", "live9", "room1", null);
        TestSupport.waitFor("the cue", () -> cue("board-k") >= 0);
        // The same cue points are replayed here from the .zip cue file.
        Client player = player("live9.zip");
        player.mOps.setTime(cue("board-k") + 1);
        assertTrue(player.heard("create board-k"));
        // Settling gives any queued activation a chance to run before the test checks that none
        // happened.
        TestSupport.settle();
        assertFalse(player.heard("active board-k"));
    }
}
