package com.galrivan.rbm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.Socket;

/**
 * Starts the admin-panel stand-in the way a user does, as a child process, for the test classes
 * that extend this, and stops it after them.
 */
public abstract class StandInTest {
    static Process standIn;
    static int members;
    /** The mobile number that fillMemberForm typed last. */
    public static String mb;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdminPanel.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", 8089)) {
                return;
            } catch (IOException e) {
                if (i > 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStandIn() throws InterruptedException {
        standIn.destroy();
        standIn.waitFor();
    }

    /** Idles the main looper, on which Volley delivers, until no request holds the progress dialog. */
    public static Dialog awaitReply() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog && dialog.isShowing())) return dialog;
            Thread.sleep(50);
        }
        throw new AssertionError("no reply from the stand-in");
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the app as the signed-in user memberid and fills the member form with a new mobile number. */
    public static MainActivity fillMemberForm(String memberid, String name) {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDetails", Context.MODE_PRIVATE)
                .edit().putString("memberid", memberid).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mb = String.valueOf(9000000000L + ++members);
        int[] ids = {R.id.etmembername, R.id.etmembertype, R.id.etmemberregion, R.id.etmembersales,
                R.id.etmemberareaoffice, R.id.etmemberdistrict, R.id.etmembermbno};
        String[] values = {name, "Dealer", "North", "Retail", "Pune", "Pune", mb};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
        return activity;
    }
}
