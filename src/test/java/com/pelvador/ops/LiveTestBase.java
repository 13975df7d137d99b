package com.pelvador.ops;

import com.pelvador.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in server for each test and makes the live clients that leave after it.
 */
abstract class LiveTestBase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    StandInServer mServer;
    private final List<Client> mClients = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.start();
    }

    @After
    public void tearDown() {
        for (Client client : mClients) {
            client.mOps.leave();
        }
        mServer.stop();
    }

    /**
     * The client is recorded before ready() waits, so one whose wait times out still leaves in
     * tearDown.
     */
    Client live(String channel, boolean editable) throws Exception {
        Client client = Client.live(channel, editable);
        mClients.add(client);
        return client.ready();
    }
}
