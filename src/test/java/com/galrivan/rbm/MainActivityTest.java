package com.galrivan.rbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.galrivan.rbm.fragments.AddMemberFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs without the stand-in, so a request fails as it does off the network. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsAddMemberForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddMemberFragment);
        assertEquals("Add Member", activity.getTitle().toString());
    }

    @Test
    public void networkFailureShowsToast() throws Exception {
        StandInTest.fillMemberForm("", "Asha").findViewById(R.id.baddmember).performClick();
        assertFalse(StandInTest.awaitReply().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Error"));
    }
}
