package com.dranetra.jobs;

import com.dranetra.App;
import com.dranetra.TestServer;
import com.dranetra.activities.SessionsPageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void joinWithTypedCodeEndsOnSessionsPage() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Booth 12");
        assertNotNull(page);
    }
}
