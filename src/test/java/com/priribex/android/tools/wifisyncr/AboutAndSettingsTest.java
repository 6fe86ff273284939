/*
 * Robolectric tests for the About list's four actions and the settings screen. They cover credits
 * with social links, the FAQ screen, the change log, the store link, where the preferences are
 * stored, and the consent gate on page views.
 */
package com.priribex.android.tools.wifisyncr;

import static com.priribex.android.tools.wifisyncr.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.faq.FaqActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AboutAndSettingsTest {

    @After
    public void tearDown() {
        // Clears the shared test state set by the support helpers, such as preferences, wifi and
        // pro status, so that tests do not affect each other.
        reset();
    }

    /** Opens About from the menu and taps the item at position. */
    private static ProfileList about(int position) {
        // Without knownVersion, the first-start change log would be the latest dialog, as
        // ProfileListTest shows, and it would hide the About list.
        knownVersion();
        wifi(true, "home");
        ProfileList activity = Robolectric.buildActivity(ProfileList.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainmenuAbout));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Four rows, matching positions 0 to 3 handled by MainAboutOnItemListener.
        assertEquals(4, items.getAdapter().getCount());
        items.performItemClick(null, position, position);
        // Runs the work the click posted to the main looper, so the chosen dialog or started
        // activity exists before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void creditsShowThirdPartyTextAndSocialLinks() {
        ProfileList activity = about(0);
        AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
        // The text comes from the raw "credits_thirdparty" resource, so a missing or failed read
        // would leave this check failing.
        assertTrue(((TextView) credits.findViewById(R.id.about_thirdsparty_credits)).getText().toString()
                .contains("JCIFS"));
        // The social images call the activity's click handlers, which start browser intents. This
        // is why the started intents are read from the activity and not from the dialog.
        credits.findViewById(R.id.about_socialmedia_facebook).performClick();
        assertEquals("https://www.facebook.com/exampleapps",
                shadowOf(activity).getNextStartedActivity().getDataString());
        credits.findViewById(R.id.about_socialmedia_twitter).performClick();
        assertEquals("https://twitter.com/exampleapps", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void faqOpensFaqActivityWhichShowsTheFaqAndCloses() {
        Intent faq = shadowOf(about(1)).getNextStartedActivity();
        assertEquals(FaqActivity.class.getName(), faq.getComponent().getClassName());
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class, faq).setup().get();
        WebView content = (WebView) activity.findViewById(R.id.about_faq_content);
        // The FAQ text is loaded into a WebView as data, which the shadow records.
        assertTrue(shadowOf(content).getLastLoadData().data.contains("How do I add a profile?"));
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changelogAndRate() {
        about(2);
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.changelogcontent))
                .getText().length() > 0);
        // about(3) builds a fresh ProfileList, and the expected link is this package's store URI.
        Intent rate = shadowOf(about(3)).getNextStartedActivity();
        assertEquals("market://details?id=com.priribex.android.tools.wifisyncr", rate.getDataString());
    }

    @Test
    public void settingsAreStoredWhereTheCodeReadsThemAndPageViewsNeedConsent() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // These keys must land in the default shared preferences, because that is where the rest
        // of the code reads them.
        for (String key : new String[] {"ignoreSsid", "autostartWifi", "useAndroidNotifier"}) {
            ((CheckBoxPreference) settings.findPreference(key)).setChecked(true);
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(key, false));
        }
        // Analytics starts off, so the first screen recorded no page view.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsUtils").isEmpty());

        ((CheckBoxPreference) settings.findPreference("allowAnalytics")).setChecked(true);
        // A second screen created after consent logs exactly one page view, the one for its own
        // creation.
        Robolectric.buildActivity(PreferencesActivity.class).setup();
        assertEquals(1, ShadowLog.getLogsForTag("AnalyticsUtils").size());
        assertTrue(ShadowLog.getLogsForTag("AnalyticsUtils").get(0).msg.endsWith("/Preferences"));
    }
}
