/*
 * Lets the user choose which profiles a plug-in host should sync, and returns that choice as an
 * extras bundle with a short blurb. onCreate loads every Profile into a multiple-choice list and,
 * on a fresh start, restores an earlier choice from the host's bundle through populateUI. It then
 * sets the title from the breadcrumb and, without the pro purchase, shows a dialog that leads to
 * BillingActivity. save writes either SYNC_ALL_KEY as true or SYNC_LIST_KEY with the checked
 * profile ids as strings, which populateUI and LocaleReceiver read back. An empty selection shows
 * a warning instead of finishing.
 */
package com.priribex.android.tools.wifisyncr.automation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.billing.BillingActivity;
import com.priribex.android.tools.wifisyncr.billing.auxiliary.ProductItem;
import com.priribex.android.tools.wifisyncr.common.RoboOrmLiteListActivity;
import com.priribex.android.tools.wifisyncr.common.tracker.AnalyticsUtils;
import com.priribex.android.tools.wifisyncr.faq.FaqActivity;
import com.priribex.android.tools.wifisyncr.persistence.DatabaseHelper;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.robotmedia.billing.BillingController;

/**
 * Activity for creating Tasker Actions
 *
 */
public class LocaleEdit extends RoboOrmLiteListActivity<DatabaseHelper> {

	private static final String TAG = "LocaleEdit";

	/**
	 * onActivityResult does not compare this code, so any result coming back to this activity
	 * triggers the purchase check.
	 */
	public static final int REQUEST_CODE = 0;

	/**
	 * Inflates the "Locale UI", fills the profile list and checks for the Pro Version.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		final LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		setContentView( inflater.inflate( R.layout.taskerpreferences, null ) );

		try {
			// The order of this list fixes the adapter positions that populateUI and save later
			// map back to Profile objects.
			final List<Profile> profileList = getHelper().getProfileDao().queryForAll();
			final SimpleProfileAdapter adapter = new SimpleProfileAdapter(this, profileList);
			setListAdapter(adapter);

			final ListView listView = getListView();
			listView.setItemsCanFocus(false);
			// Multiple choice mode makes the ListView track checked positions, which save reads
			// through getCheckedItemPositions.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			/*
			* Called if the Activity is first started from a Locale Setting.
			* Otherwise, it is called if the Activity is being restored from a
			* Locale Activity that has been stopped.
			*/
			if( null == savedInstanceState ) {

				/*
				 * if this intent contains a locale bundle extra, update the ui
				 * to represent the bundle's values
				 */
				final Intent intent = getIntent();
				// This is the bundle an earlier save returned, so it holds either SYNC_ALL_KEY or
				// SYNC_LIST_KEY.
				final Bundle localeBundle = intent.getBundleExtra( "com.twofortyfouram.locale.intent.extra.BUNDLE" );

				if( null != localeBundle ) {
					// Runs only on a fresh start; when the activity is recreated,
					// savedInstanceState is non-null and this restore is skipped.
					populateUI( localeBundle );
				}
			}
		} catch (SQLException e) {
			// The error is logged and onCreate goes on with title, tracking and purchase check,
			// but no list adapter has been set.
			Log.e(TAG, "Cannot populate list view." + e.getMessage());
			e.printStackTrace();
		}

        // Add Breadcrumb
        final String localeBreadcrumb = getIntent().getExtras().
                getString("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        // With a breadcrumb such as "A > B" the title becomes "A > B > " plus the app name;
        // without one it starts with " > ".
        if(localeBreadcrumb != null) {
            setTitle(localeBreadcrumb + " > " + getString(R.string.app_name));
        } else {
            setTitle(" > " + getString(R.string.app_name));
        }

        AnalyticsUtils.getInstance(this).trackPageView("/TaskerPreferences");

        /* User needs Pro Version */
        if (!BillingController.isPurchased(this, ProductItem.PRO_VERSION.getItemId())) {
            // Not cancelable, so OK is the only way out, and it opens BillingActivity;
            // onActivityResult then checks whether the purchase happened.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.information_title)
                    .setMessage(R.string.pro_version_message_pro_version_needed)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    /* Gets Pro Version */
                                    final Intent intent = new Intent(LocaleEdit.this,
                                            BillingActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE);
                                }
                            }
                    ).show();
        }
	}

    /**
     * Will check for purchase only.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /* Check if purchased */
        if (!BillingController
                .isPurchased(this, ProductItem.PRO_VERSION.getItemId())) {
            // If the pro item is still not purchased after BillingActivity returns, the edit ends
            // with RESULT_CANCELED.
            cancel();
        }
    }

	/**
	 * Checks the "All" checkbox or the profiles stored in the given bundle.
	 * @param localeBundle
	 */
	private void populateUI( final Bundle localeBundle )
	{

        /* Check "All" Checkbox */
        getSyncAllProfilesCheckBox().setChecked(localeBundle.getBoolean(AutomationConstants.SYNC_ALL_KEY));

        // The stored list is applied only when "all" is off; a saved "all" leaves every row
        // unchecked.
        if(!getSyncAllProfilesCheckBox().isChecked()) {

            final String[] profileIds = localeBundle.getStringArray(AutomationConstants.SYNC_LIST_KEY);

            if (profileIds != null && profileIds.length > 0) {

                // Used as a set of ids: every value is true and only the keys are checked.
                final Map<Integer, Boolean> currentProfilesMap = new HashMap<Integer, Boolean>(
                        profileIds.length);

                for (String id : profileIds) {
                    try {
                        // Ids travel as strings; "7" becomes 7, and a malformed entry is logged
                        // and skipped rather than stopping the restore.
                        currentProfilesMap.put(Integer.valueOf(id), true);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Ignoring invalid profile id.");
                    }
                }

                final int count = getListAdapter().getCount();

                for (int position = 0; position < count; position++) {

                    // Ids in the bundle with no matching row in the current list are dropped
                    // without notice, and their rows stay unchecked.
                    if (currentProfilesMap.containsKey((((Profile) getListAdapter()
                            .getItem(position)).getId()))) {
                        getListView().setItemChecked(position, true);
                    }
                }
            }
        }
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{

		getMenuInflater().inflate(R.menu.tasker_preferences_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{

		// Stays false for any item not handled below.
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.itemSave:
			{
				save();
				result = true;
				break;
			}
			case R.id.itemDontSave:
			{
				cancel();
				result = true;
				break;
			}
			case R.id.itemHelp:
			{
				startActivity(new Intent(this, FaqActivity.class));
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public void onBackPressed()
	{
		/*
		 * note: super.onBackPressed() is not called here since the UI has no
		 * options.
		 */
		save();
	}

	/**
	 * Cancel.
	 */
	public void cancel()
	{

		// Called from the menu and from onActivityResult when the purchase check fails.
		setResult( Activity.RESULT_CANCELED, this.getIntent() );

		this.finish();
	}

	/**
	 * Save the Data.
	 */
	public void save() {

		final Intent returnIntent = new Intent();

        boolean error = false;
        final Bundle storeAndForwardExtras = new Bundle();
        final StringBuffer blurb = new StringBuffer("");

        // "All" takes precedence: checked rows are ignored and no list key is written.
        if (getSyncAllProfilesCheckBox().isChecked()) {
            storeAndForwardExtras.putBoolean(AutomationConstants.SYNC_ALL_KEY, true);
            blurb.append(AutomationConstants.SYNC_ALL_BLURB);
        } else {

            // Keys are list positions; a position that was checked and then unchecked can still be
            // present with false, hence the check below.
            final SparseBooleanArray positions = getListView().getCheckedItemPositions();

            final List<String> names = new ArrayList<String>();
            final List<Integer> ids = new ArrayList<Integer>();

            for (int k = 0; k < positions.size(); k++) {

                if (positions.get(positions.keyAt(k))) {

                    final Profile profile = (Profile) getListAdapter().getItem(positions.keyAt(k));
                    names.add(profile.getName());
                    ids.add(profile.getId());
                }
            }

            // With no checked row, nothing is returned and showWarning is shown.
            if (ids.size() == 0) {
                error = true;
            } else {

                // Ids are stored as strings, matching the parsing in populateUI and
                // LocaleReceiver.
                final String[] idArray = new String[ids.size()];

                for (int i = 0; i < ids.size(); i++) {
                    idArray[i] = String.valueOf(ids.get(i));
                }

                storeAndForwardExtras.putStringArray(AutomationConstants.SYNC_LIST_KEY, idArray);

                blurb.append("Profiles: ");

                // Every name but the last gets ", "; for A, B, C the blurb reads "Profiles: A, B,
                // C". ids is non-empty here, so names has at least one entry.
                for (int i = 0; i < names.size() - 1; i++) {
                    blurb.append(names.get(i)).append(", ");
                }

                blurb.append(names.get(names.size() - 1));
            }
        }

        if (!error) {

            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);
            // The blurb is cut to at most 40 characters.
            returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
                    shortenBlurbIfNecessary(blurb.toString()));

            this.setResult(Activity.RESULT_OK, returnIntent);
            this.finish();

        } else {
            showWarning();
        }
	}

	/**
	 * Shows a warning until data is changed.
	 */
	private void showWarning() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.taskerpreferences_validation_fail_title)
		.setMessage(R.string.taskerpreferences_validation_fail_message)
		.setCancelable(true)
		.setPositiveButton(R.string.taskerpreferences_validation_fail_button_revise,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
				// Only closes the dialog so the user can revise the selection; the activity stays
				// open.
				dialog.cancel();
			}
		})
		.setNegativeButton(R.string.taskerpreferences_validation_fail_button_discard,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{

				dialog.dismiss();
				// Discard finishes with RESULT_CANCELED and no data intent.
				LocaleEdit.this.setResult( Activity.RESULT_CANCELED);
				LocaleEdit.this.finish();
			}
		});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns the provided string if it has no more than 40 characters, otherwise
	 * it returns the first 40 characters.
	 *
	 * @param str
	 *            a string, or {@code null}.
	 * @return {@code null} if str is {@code null}, otherwise a modified version
	 *         of str whose length is no greater than 40.
	 */
	private String shortenBlurbIfNecessary( final String str )
	{
		if( null == str )
		{
			return null;
		}

		// For example, a 52-character blurb keeps characters 0 to 39 only.
		return str.length() > 40 ? str.substring( 0, 40 ) : str;
	}

	/**
	 * Takes a View to match the signature of a layout click handler; the argument is not used.
	 */
	public void toggleAllCheckBox(View view) {
		getSyncAllProfilesCheckBox().toggle();
	}

	private CheckBox getSyncAllProfilesCheckBox() {
		// The checkbox is looked up on each call rather than cached.
		return (CheckBox) findViewById(R.id.taskerpreferences_option_all_checkbox);
	}
}
