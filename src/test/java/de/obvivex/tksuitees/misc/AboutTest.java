/*
 * Checks the about screen, opened from the drawer with an account signed in and developer mode
 * off. It covers the version line, the mail and web buttons, and the tap sequence that turns on
 * developer mode, which then shows extra drawer items after the activity is recreated. A second
 * test opens the privacy policy and checks its title and text.
 */
package de.obvivex.tksuitees.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsVersionSendsMailAndTapsTurnOnDeveloperMode() throws Exception {
        ActivityController<MainActivity> controller = MainActivityTest.start(PbxData.sample(), false);
        MainActivity activity = controller.get();
        MainActivityTest.open(activity, R.id.nav_about);
        assertEquals(activity.getString(R.string.app_name) + " version 1.3.8 (99)",
                ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        activity.findViewById(R.id.imageButtonMail).performClick();
        // The mail button starts a chooser, and the send intent it wraps sits in EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.obvivex_mail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        activity.findViewById(R.id.imageButtonWeb).performClick();
        assertEquals(activity.getString(R.string.obvivex_web), shadowOf(activity).getNextStartedActivity().getDataString());

        // logo, icon, version, three rounds; a wrong tap starts over
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int[] round = {R.id.imageViewObvivex, R.id.imageViewIcon, R.id.textViewVersion};
        // Two logo taps come first, then eight taps cycling through the round. The last nine taps,
        // counting the final version tap, make three full rounds, so the preference is still off
        // after the loop and turns on with that ninth tap.
        activity.findViewById(R.id.imageViewObvivex).performClick();
        activity.findViewById(R.id.imageViewObvivex).performClick();
        for (int i = 0; i < 8; i++)
            activity.findViewById(round[i % 3]).performClick();
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_key_dev_mode), false));
        activity.findViewById(R.id.textViewVersion).performClick();
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_key_dev_mode), false));

        // Recreating the activity rebuilds the drawer menu, which now holds the log and database
        // items.
        activity = controller.recreate().get();
        assertNotNull(MainActivityTest.menu(activity).findItem(R.id.nav_log));
        assertNotNull(MainActivityTest.menu(activity).findItem(R.id.nav_database));
    }

    @Test
    public void privacyPolicyShowsItsText() throws Exception {
        MainActivity activity = MainActivityTest.start(PbxData.sample(), false).get();
        ViewGroup policy = (ViewGroup) MainActivityTest.open(activity, R.id.nav_privacypolicy).getView();
        assertEquals(activity.getString(R.string.privacy_policy), activity.getTitle().toString());
        // The policy fragment's root view holds the policy text as its first child.
        assertEquals(activity.getString(R.string.privacy_policy_text), ((TextView) policy.getChildAt(0)).getText().toString());
    }
}
