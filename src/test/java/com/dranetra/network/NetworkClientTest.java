/*
 * Checks that NetworkClient turns the server's refusals into a ServerAccessException that carries
 * a code and a message, using the TestServer rule.
 */
package com.dranetra.network;

import android.content.Context;

import com.dranetra.TestServer;
import com.dranetra.exceptions.ServerAccessException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    @Rule
    public TestServer server = new TestServer();

    private final Context context = RuntimeEnvironment.getApplication();

    /** JoinShowResultActivity tells these apart by code and shows the 406 message as sent. */
    @Test
    public void refusalsBecomeServerAccessExceptionsWithCodeAndMessage() {
        // An unknown registration code gives 403 with a fixed message, a code of an ended show
        // gives 406 with the server's text, and a device with no activations gives 204 with no
        // message.
        assertEquals(Arrays.asList(403, "Invalid registration code"),
                refusal(() -> NetworkClient.activateEvent(context, "Adevice1", "zz99zz99")));
        assertEquals(Arrays.asList(406, "Winter Build Show has ended; its codes can no longer be activated."),
                refusal(() -> NetworkClient.activateEvent(context, "Adevice1", "d4e5f6a7")));
        assertEquals(Arrays.asList(204, null), refusal(() -> NetworkClient.getEventActivationList(context, "Adevice1")));
    }

    /**
     * Returns the exception's code and message as a two-item list; any other exception fails the
     * test as an AssertionError, and a normal return reaches fail.
     */
    private static List<Object> refusal(Callable<?> call) {
        try {
            call.call();
        } catch (ServerAccessException e) {
            return Arrays.asList(e.getErrorCode(), e.getErrorMessage());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("the server's refusal was not thrown");
        // Never reached, since fail throws; the compiler still needs a return statement.
        return null;
    }
}
