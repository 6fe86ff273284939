/*
 * Robolectric tests for the pro purchase screen, the home-screen widget sync and the automation
 * plug-in's edit activity and fire receiver. Paid status, wifi state, stored profiles and
 * preferences are set through TestSupport helpers and cleared after each test. Started sync
 * services are counted by draining the recorded service queue.
 */
package com.priribex.android.tools.wifisyncr;

import static com.priribex.android.tools.wifisyncr.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.automation.LocaleEdit;
import com.priribex.android.tools.wifisyncr.automation.LocaleReceiver;
import com.priribex.android.tools.wifisyncr.billing.BillingActivity;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.sync.SyncService;
import com.priribex.android.tools.wifisyncr.widget.SyncWidgetProvider;
import com.priribex.android.tools.wifisyncr.widget.SyncWidgetService;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.BillingController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProAndAutomationTest {

    /**
     * Action and extra names of the automation plug-in protocol that LocaleEdit and LocaleReceiver
     * handle.
     */
    private static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    @After
    public void tearDown() {
        reset();
    }

    /**
     * Draining the queue means each call counts only the SyncService starts since the previous
     * call and drops other services from the queue. Later assertions such as 2 after 1 are
     * therefore increments, not totals.
     */
    private static int startedSyncs() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            count += SyncService.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
        }
        return count;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void billingScreenOffersBuyWhileUnpaidAndThanksOnceBought() {
        knownVersion();
        wifi(true, "home");
        ProfileList list = Robolectric.buildActivity(ProfileList.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainmenuPro));
        Intent pro = shadowOf(list).getNextStartedActivity();
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, pro).setup().get();
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_buy_button).getVisibility());
        assertEquals(View.GONE, billing.findViewById(R.id.billing_thanks_message).getVisibility());
        billing.findViewById(R.id.billing_buy_button).performClick();
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_buy_button).getVisibility());
        assertFalse(BillingController.isPurchased(billing, "wfspro_001"));

        pro(true);
        billing = Robolectric.buildActivity(BillingActivity.class, pro).setup().get();
        assertEquals(View.GONE, billing.findViewById(R.id.billing_buy_button).getVisibility());
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_thanks_message).getVisibility());
    }

    @Test
    public void restoreFailuresShowTheirDialogs() {
        // A restore error shows an error dialog and marks billing as unsupported. An unavailable
        // service shows a separate message in the same text view.
        BillingController.setRestoreResponse(ResponseCode.RESULT_ERROR);
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        assertEquals(billing.getString(R.string.billing_error_restoring_transactions_message),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(billing.getString(R.string.billing_billing_not_supported_message),
                ((TextView) billing.findViewById(R.id.billing_supported_message)).getText().toString());

        BillingController.setRestoreResponse(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        assertEquals(billing.getString(R.string.billing_unavailable_message),
                ((TextView) billing.findViewById(R.id.billing_supported_message)).getText().toString());
    }

    @Test
    public void widgetClickSyncsProfilesOfCurrentWifi() throws Exception {
        wifi(true, "home");
        // Stored SSIDs carry surrounding quotes. With the current network "home", only the "Home"
        // profile matches, and the test expects exactly one sync for it.
        store("Home", StatusLastSync.NEVER, 0, "\"home\"", "smb://127.0.0.1:1/a/", "/tmp/a", null, null);
        store("Office", StatusLastSync.NEVER, 0, "\"office\"", "smb://127.0.0.1:1/b/", "/tmp/b", null, null);
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // Two widgets share the click; it starts each matching profile once.
        int id = shadowOf(manager).createWidgets(SyncWidgetProvider.class, R.layout.syncwidget, 2)[0];
        shadowOf(manager).getViewFor(id).findViewById(R.id.syncwidget).performClick();
        Intent click = shadowOf(app()).getNextStartedService();
        assertEquals(SyncWidgetService.class.getName(), click.getComponent().getClassName());

        Robolectric.buildService(SyncWidgetService.class, click).create().startCommand(0, 1);
        // One match gives one sync and a toast with the count, here 1.
        assertEquals(1, startedSyncs());
        assertEquals("1 profile(s) syncing", ShadowToast.getTextOfLatestToast());

        // With ignoreSsid on, the network name is not compared, so both stored profiles sync: 2.
        pref("ignoreSsid", true);
        Robolectric.buildService(SyncWidgetService.class, click).create().startCommand(0, 2);
        assertEquals(2, startedSyncs());

        // On "cafe" no profile matches, and with wifi off a not-connected message appears. Neither
        // case starts a sync, which the final 0 confirms.
        wifi(true, "cafe");
        pref("ignoreSsid", false);
        Robolectric.buildService(SyncWidgetService.class, click).create().startCommand(0, 3);
        assertEquals(app().getString(R.string.sync_no_profile_to_sync), ShadowToast.getTextOfLatestToast());
        wifi(false, null);
        Robolectric.buildService(SyncWidgetService.class, click).create().startCommand(0, 4);
        assertEquals(app().getString(R.string.wifistatus_notenabledconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, startedSyncs());
    }

    @Test
    public void widgetWithoutProfilesSaysSo() {
        wifi(true, "home");
        Intent click = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1});
        Robolectric.buildService(SyncWidgetService.class, click).create().startCommand(0, 1);
        assertEquals(app().getString(R.string.sync_no_profiles), ShadowToast.getTextOfLatestToast());
    }

    private static LocaleEdit localeEdit(Bundle stored) {
        // The breadcrumb extra becomes the first part of the title, joined to the app name with "
        // > ".
        Intent intent = new Intent(EDIT).putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Tasker");
        if (stored != null) {
            intent.putExtra(BUNDLE, stored);
        }
        return Robolectric.buildActivity(LocaleEdit.class, intent).setup().get();
    }

    @Test
    public void localeEditNeedsProAndLeavesWhenStillUnpaid() {
        LocaleEdit edit = localeEdit(null);
        assertEquals("Tasker > Wifi Syncr", edit.getTitle().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.pro_version_message_pro_version_needed), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent billing = shadowOf(edit).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        shadowOf(edit).receiveResult(billing, Activity.RESULT_OK, null);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }

    @Test
    public void localeEditReturnsAllOrPickedProfilesAndWarnsOnNothing() throws Exception {
        pro(true);
        Profile first = store("Holiday pictures of 2011", StatusLastSync.NEVER, 0, "h", "u", "/l", null, null);
        Profile second = store("Music", StatusLastSync.NEVER, 0, "h", "u", "/l", null, null);
        store("Films", StatusLastSync.NEVER, 0, "h", "u", "/l", null, null);

        LocaleEdit edit = localeEdit(null);
        // Saving with no profile picked and "all" unchecked shows the validation dialog and keeps
        // the editor open.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.itemSave));
        assertEquals(edit.getString(R.string.taskerpreferences_validation_fail_message),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(edit.isFinishing());

        ListView list = edit.getListView();
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.itemSave));
        Intent result = shadowOf(edit).getResultIntent();
        // "Profiles: " plus "Holiday pictures of 2011" plus ", " is 36 characters, and "Musi"
        // brings it to 40. The expected value therefore fixes the blurb's cut at 40 characters.
        assertEquals("Profiles: Holiday pictures of 2011, Musi",
                result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        Bundle picked = result.getBundleExtra(BUNDLE);
        // The ids are saved as strings in list order, joined here to compare them with the stored
        // profiles.
        assertEquals(first.getId() + "," + second.getId(), String.join(",", picked.getStringArray("SyncProfilesList")));

        // Reopening with the saved bundle restores the check marks: row 1, "Music", is checked and
        // row 2, "Films", is not.
        edit = localeEdit(picked);
        assertTrue(edit.getListView().isItemChecked(1));
        assertFalse(edit.getListView().isItemChecked(2));
        edit.findViewById(R.id.taskerpreferences_option_all).performClick();
        assertTrue(((CheckBox) edit.findViewById(R.id.taskerpreferences_option_all_checkbox)).isChecked());
        // Pressing back also returns a result; with "all" checked, the bundle holds
        // SyncAllProfiles and the fixed blurb.
        edit.onBackPressed();
        result = shadowOf(edit).getResultIntent();
        assertTrue(result.getBundleExtra(BUNDLE).getBoolean("SyncAllProfiles"));
        assertEquals("Sync All Profiles", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
    }

    @Test
    public void localeReceiverSyncsChosenProfilesOnlyForPro() throws Exception {
        Profile first = store("A", StatusLastSync.NEVER, 0, "h", "u", "/l", null, null);
        Profile second = store("B", StatusLastSync.NEVER, 0, "h", "u", "/l", null, null);
        Bundle ids = new Bundle();
        // The "x" entry is not a number, so the receiver must skip it. Only profile A starts a
        // sync.
        ids.putStringArray("SyncProfilesList", new String[] {String.valueOf(first.getId()), "x"});
        Intent fire = new Intent(FIRE).putExtra(BUNDLE, ids);

        // While unpaid, the receiver only shows the pro-needed toast and starts no service.
        new LocaleReceiver().onReceive(app(), fire);
        assertEquals(app().getString(R.string.pro_version_message_pro_version_needed),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, startedSyncs());

        pro(true);
        new LocaleReceiver().onReceive(app(), fire);
        assertEquals(1, startedSyncs());
        Bundle all = new Bundle();
        all.putBoolean("SyncAllProfiles", true);
        new LocaleReceiver().onReceive(app(), new Intent(FIRE).putExtra(BUNDLE, all));
        // With SyncAllProfiles, both stored profiles sync, so 2 new starts.
        assertEquals(2, startedSyncs());
        assertEquals("2  profile(s) syncing", ShadowToast.getTextOfLatestToast());
        // An empty queue shows that the receiver started no further services.
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
