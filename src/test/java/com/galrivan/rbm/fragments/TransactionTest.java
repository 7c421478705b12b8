/*
 * Tests the member list and the transaction form end to end against the admin-panel server that
 * StandInTest starts. Each test signs in as a new user, adds one member and opens the list;
 * openMember then opens that member's transaction form. Fresh user ids keep the member lists
 * apart, because the server holds members and transactions for the whole class run; the bag
 * totals, though, are shared per product across users. pick chooses an entry from the dialog that
 * a field opens, and add submits a bag count and returns the reply's message.
 */
package com.galrivan.rbm.fragments;

import static com.galrivan.rbm.StandInTest.awaitReply;
import static com.galrivan.rbm.StandInTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivan.rbm.MainActivity;
import com.galrivan.rbm.R;
import com.galrivan.rbm.StandInTest;
import com.galrivan.rbm.utilities.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest extends StandInTest {
    /**
     * Static so the count survives JUnit's new instance for each test, giving "staff1", "staff2"
     * and so on.
     */
    static int staff;
    String memberid;
    MainActivity activity;

    /** Signs in as a new user, adds a member through the form and opens the member list. */
    ListView viewMembers() throws Exception {
        memberid = "staff" + ++staff;
        activity = fillMemberForm(memberid, "Kiran");
        activity.findViewById(R.id.baddmember).performClick();
        // Waiting for the add reply makes sure the member exists before the list is fetched.
        awaitReply();
        activity.findViewById(R.id.bviewmember).performClick();
        awaitReply();
        return activity.findViewById(R.id.lvmembers);
    }

    AddTranscationFragment openMember() throws Exception {
        // Position 0 is the only row, since a new user has one member; this runs
        // ViewMemberFragment's row-click listener.
        viewMembers().performItemClick(null, 0, 0);
        // Lets any request the new form starts finish before its fields are used.
        awaitReply();
        return (AddTranscationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    ListView pick(int field, int index) {
        activity.findViewById(field).performClick();
        // Expects the field's click to have shown an AlertDialog with a list, which is then the
        // latest dialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, index, 0);
        return list;
    }

    String add(String bags) throws Exception {
        ((EditText) activity.findViewById(R.id.etallocatedbags)).setText(bags);
        activity.findViewById(R.id.baddtranscation).performClick();
        return message(awaitReply());
    }

    @Test
    public void memberListShowsAddedMemberAndBackReturnsToForm() throws Exception {
        ListView members = viewMembers();
        assertEquals(1, members.getAdapter().getCount());
        // fetchMembers builds each row as name, newline, mobile number.
        assertEquals("Kiran\n" + mb, members.getAdapter().getItem(0));
        assertEquals("View Member", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        // Back pops the single back-stack entry, bringing the member form back.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddMemberFragment);
    }

    @Test
    public void choosingMemberOpensTransactionFormWithItsArguments() throws Exception {
        AddTranscationFragment form = openMember();
        // Compared as a long, because the list passed mb with putLong.
        assertEquals(Long.parseLong(mb), form.getArguments().getLong("mb"));
        assertEquals("Kiran", form.getArguments().getString("name"));
        // The server numbers members from 1, so a positive id shows it came from the server's
        // reply.
        assertTrue(form.getArguments().getInt("id") > 0);
        assertEquals("Mobile No: " + mb, ((TextView) activity.findViewById(R.id.tvtransmbno)).getText().toString());
        assertEquals("Name: Kiran", ((TextView) activity.findViewById(R.id.tvtransname)).getText().toString());
        assertEquals("Add Transcation", activity.getTitle().toString());
    }

    @Test
    public void productPickerListsStandInProductsAndSetsType() throws Exception {
        AddTranscationFragment form = openMember();
        ListView products = pick(R.id.etproduct, 1);
        assertEquals(3, products.getAdapter().getCount());
        assertEquals("Cement OPC 53", products.getAdapter().getItem(0).toString());
        assertEquals("Cement PPC", ((EditText) activity.findViewById(R.id.etproduct)).getText().toString());
        assertEquals(2, form.type);
    }

    @Test
    public void sitePickerFillsField() throws Exception {
        openMember();
        pick(R.id.etsite, 1);
        assertEquals("Residential", ((EditText) activity.findViewById(R.id.etsite)).getText().toString());
    }

    @Test
    public void addTranscationReplyPicksTheDialog() throws Exception {
        openMember();
        pick(R.id.etproduct, 1);
        pick(R.id.etsite, 0);
        // Traced through the server's addTranscation: 20 bags are recorded and answered "2"; 40
        // then exceeds the 30 left, giving "01" and 30; 0 is refused as "3"; the product at index
        // 2 has no bags allotted, giving "4".
        assertEquals("Product Added Succesfully", add("20"));
        // No other test records this product, so the bags left here depend on nothing the other
        // tests add.
        assertEquals("Insufficient Bags.Please check left stock -> 30", add("40"));
        assertEquals("Not Added ", add("0"));
        pick(R.id.etproduct, 2);
        assertEquals("This product is not available for you to sell", add("1"));
    }

    @Test
    public void emptyTransactionFieldsGetErrorsAndNothingIsSent() throws Exception {
        openMember();
        activity.findViewById(R.id.baddtranscation).performClick();
        assertEquals("Enter Product", ((EditText) activity.findViewById(R.id.etproduct)).getError().toString());
        assertEquals("Enter Site", ((EditText) activity.findViewById(R.id.etsite)).getError().toString());
        assertEquals("Enter Number of Bags", ((EditText) activity.findViewById(R.id.etallocatedbags)).getError().toString());
        // No progress dialog is showing, so the empty fields stopped the form before any request.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void viewLoadsTheMembersTransactionTable() throws Exception {
        AddTranscationFragment form = openMember();
        pick(R.id.etproduct, 0);
        pick(R.id.etsite, 0);
        add("5");
        activity.findViewById(R.id.bviewtranscation).performClick();
        // The form is expected to load the table page with the member's server id as userid and
        // the signed-in memberid.
        String url = shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl();
        assertEquals(Config.ADMIN_PANEL_URL + "fetch-transcation-table.php?userid=" + form.getArguments().getInt("id")
                + "&memberid=" + memberid, url);
        // Robolectric's WebView does not fetch pages, so the test reads the table from the server
        // itself.
        String table = new String(new URL(url).openStream().readAllBytes());
        // The row shows the transaction was stored under this user and member; index 0 of the site
        // picker is "Commercial".
        assertTrue(table.contains("<td>Kiran</td><td>Cement OPC 53</td><td>Commercial</td><td>5</td>"));
    }
}
