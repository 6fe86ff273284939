/*
 * Static helpers shared by the Robolectric tests. They seed the app's ORMLite database with
 * profiles, fake the wifi state and preferences, switch the billing flags, lay out and tap list
 * views, and clear static state between tests. Each database helper takes a reference from
 * OpenHelperManager and releases it before returning, so no test keeps the helper held. reset is
 * called from each test class's @After method, because OpenHelperManager and BillingController
 * keep static state across tests in the same JVM.
 */
package com.priribex.android.tools.wifisyncr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.priribex.android.tools.wifisyncr.billing.auxiliary.ProductItem;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.persistence.DatabaseHelper;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.persistence.entity.Sync;

import java.util.Date;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest.ResponseCode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Shared test set-up: stored profiles, the device's wifi, and clean-up of static state. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each call takes a counted reference; pair it with OpenHelperManager.releaseHelper, as store
     * and reload do.
     */
    public static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    /**
     * Saves a profile and one Sync row carrying the given ssid, url, local path, user and
     * password. The size in MB is set to the same number as files, so a profile stored with 3
     * files shows 3 MB. A status of NEVER leaves the last-synced date unset.
     */
    public static Profile store(String name, StatusLastSync status, long files, String ssid, String url,
            String local, String user, String password) throws Exception {
        Profile profile = new Profile(name);
        profile.setStatusLastSync(status);
        profile.setFilecount(files);
        profile.setProfileSizeMb(files);
        if (status != StatusLastSync.NEVER) {
            profile.setLastSynced(new Date());
        }
        DatabaseHelper helper = helper();
        helper.getProfileDao().create(profile);
        helper.getSyncDao().create(new Sync(profile, ssid, url, local, user, password));
        OpenHelperManager.releaseHelper();
        return profile;
    }

    public static Profile reload(int id) throws Exception {
        Profile profile = helper().getProfileDao().queryForId(id);
        OpenHelperManager.releaseHelper();
        return profile;
    }

    /** Wifi on or off, connected to ssid when it is not null. */
    public static WifiManager wifi(boolean enabled, String ssid) {
        WifiManager manager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(enabled);
        // A fresh WifiInfo replaces any set by an earlier call. Only when an ssid is given does
        // the supplicant state read COMPLETED, so a null ssid leaves the device connected to
        // nothing.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        }
        shadowOf(manager).setConnectionInfo(info);
        return manager;
    }

    /** The changelog was confirmed for this version, so a start goes straight on. */
    public static void knownVersion() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("last_version_code", 1).commit();
    }

    /**
     * commit writes synchronously, so an activity started right after sees the value.
     */
    public static void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
    }

    public static void pro(boolean bought) {
        BillingController.setPurchased(ProductItem.PRO_VERSION.getItemId(), bought);
    }

    /**
     * Measures and lays out at a fixed 480 by 1600 pixels so the list creates its row views.
     * Without this, getChildAt finds no row view to click.
     */
    public static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /** Taps a row of the profile list and returns the content of the quick action popup it opens. */
    public static View tapRow(ListActivity activity, int position) {
        ListView list = activity.getListView();
        layout(list);
        // Passes the row view, position and adapter id as a real click would. The popup is then
        // taken as the latest one the app showed.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        if (!popup.isShowing()) {
            throw new AssertionError("no quick action popup");
        }
        return popup.getContentView();
    }

    /** The button with this text in a view tree, or null. */
    public static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Nulling the helper and its class lets the next test open a fresh database helper. Billing
     * goes back to not bought with a successful restore response.
     */
    public static void reset() {
        OpenHelperManager.setHelper(null);
        OpenHelperManager.setOpenHelperClass(null);
        pro(false);
        BillingController.setRestoreResponse(ResponseCode.RESULT_OK);
    }
}
