/*
 * Checks the start screen and how the member form handles a failed, late or malformed reply. It
 * uses StandInTest's static helpers without extending that class, so port 8089 stays free unless
 * answer starts a server there for a single test.
 */
package com.galrivan.rbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.galrivan.rbm.fragments.AddMemberFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Runs without the stand-in, so a request fails as it does off the network, or gets the page of a server in trouble. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsAddMemberForm() {
        // setup runs the activity through create, start and resume, so the fragment transaction
        // from onCreate has been committed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddMemberFragment);
        assertEquals("Add Member", activity.getTitle().toString());
    }

    @Test
    public void networkFailureShowsToast() throws Exception {
        // With nothing listening on 8089 the request fails, and awaitReply returns the progress
        // dialog once it has been dismissed.
        StandInTest.fillMemberForm("", "Asha").findViewById(R.id.baddmember).performClick();
        assertFalse(StandInTest.awaitReply().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Error"));
    }

    @Test
    public void replyAfterRotationReachesNoDestroyedForm() throws Exception {
        // Answers "1" only after a second, so the reply arrives after recreate has destroyed the
        // form that sent it.
        HttpServer slow = answer("1", 1000);
        try {
            MainActivity activity = StandInTest.fillMemberForm("", "Asha");
            activity.findViewById(R.id.baddmember).performClick();
            activity.recreate();
            // Two seconds outlast the one-second delay, so the reply is queued before the looper
            // is idled.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            // An AlertDialog here would mean the reply reached the destroyed form.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            // Frees port 8089 so that the next test, or StandInTest's server, can bind it.
            slow.stop(0);
        }
    }

    @Test
    public void replyThatIsNoNumberShowsUnableToAdd() throws Exception {
        // A page of text that is not a number, as a PHP notice would be.
        HttpServer notice = answer("<b>Notice</b>: Undefined index: mb", 0);
        try {
            StandInTest.fillMemberForm("", "Asha").findViewById(R.id.baddmember).performClick();
            assertEquals("Unable to Add...", StandInTest.message(StandInTest.awaitReply()));
        } finally {
            notice.stop(0);
        }
    }

    /** A server in the stand-in's place that answers every request with page, after delayMillis. */
    static HttpServer answer(String page, long delayMillis) throws IOException {
        // Same host and port as Config.ADMIN_PANEL_URL, so the app's requests reach this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            try {
                // Sleeping in the handler delays the whole reply; with no executor set, HttpServer
                // runs handlers on its dispatcher thread, so other requests wait as well.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // getBytes uses the platform charset, and the header carries the byte count rather
            // than the character count.
            byte[] bytes = page.getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
