/*
 * Tests the member form against the admin-panel server that StandInTest runs for this class: an
 * added member's OK clears the form, the same mobile number is then refused, and a blank field
 * gets its error with no request sent.
 */
package com.galrivan.rbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddMemberTest extends StandInTest {
    @Test
    public void addedMemberThenSameMobileIsRefusedAndOkClearsForm() throws Exception {
        // An empty memberid still gives a new mobile number, taken from StandInTest's counter.
        MainActivity activity = fillMemberForm("", "Ravi");
        activity.findViewById(R.id.baddmember).performClick();
        AlertDialog added = (AlertDialog) awaitReply();
        assertEquals("Member Added Succesfully.Wait for admin to approve Member", message(added));
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) activity.findViewById(R.id.etmembermbno)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.etmembername)).getText().toString());

        // fillMemberForm overwrites mb, so the first number is kept here to be typed over the
        // fresh one.
        String known = mb;
        activity = fillMemberForm("", "Ravi");
        ((EditText) activity.findViewById(R.id.etmembermbno)).setText(known);
        activity.findViewById(R.id.baddmember).performClick();
        // The server keeps members while the class runs, so this number matches the one added
        // above and the add is refused.
        assertEquals("Mobile No already exists.View member to check details", message(awaitReply()));
    }

    @Test
    public void emptyFieldGetsItsErrorAndNothingIsSent() {
        MainActivity activity = fillMemberForm("", "Meena");
        EditText district = activity.findViewById(R.id.etmemberdistrict);
        district.setText("");
        activity.findViewById(R.id.baddmember).performClick();
        assertEquals("Enter District", district.getError().toString());
        assertNull(((EditText) activity.findViewById(R.id.etmembername)).getError());
        // No dialog at all, not even a progress dialog, shows that the empty field stopped the
        // form before any request.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
