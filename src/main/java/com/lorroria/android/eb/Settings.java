/*
 * Builds the settings screen from R.xml.settings and attaches click listeners to three checkboxes.
 * Turning on the partial-ring option shows a warning. Both blocked-log options are forced back to
 * checked and open a dialog offering the pro app instead.
 */
package com.lorroria.android.eb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// The framework toggles and saves a CheckBoxPreference before it calls the click listener,
		// so showWarning reads the value the user has just chosen.
		final CheckBoxPreference remove_partial_ring = (CheckBoxPreference) findPreference("remove_partial_ring");
		remove_partial_ring.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showWarning();
				// Returning false lets the framework carry on with its default click handling.
				return false;
			}
		});

		final CheckBoxPreference preference_keep_blocked_calls_log = (CheckBoxPreference) findPreference("preference_keep_blocked_calls_log");
		preference_keep_blocked_calls_log.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Because the toggle has already happened, an uncheck is undone here, so this
				// option always stays checked. A tap that checks it changes nothing.
				preference_keep_blocked_calls_log.setChecked(true);
				buyProDialog();
				return false;
			}
		});

		final CheckBoxPreference preference_keep_blocked_sms_log = (CheckBoxPreference) findPreference("preference_keep_blocked_sms_log");
		preference_keep_blocked_sms_log.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				preference_keep_blocked_sms_log.setChecked(true);
				buyProDialog();
				return false;
			}
		});

	}

	/**
	 * Shared by both log options. The positive button opens the store listing by package id, where a
	 * store app is installed.
	 */
	private void buyProDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.dialog_buy_pro);

		alertDialog.setMessage(R.string.preference_buy_pro_message);
		alertDialog.setIcon(R.drawable.buy_pro_dialog);

		alertDialog.setPositiveButton(R.string.dialog_buy_pro, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intentBuyPro = new Intent(Intent.ACTION_VIEW);
				intentBuyPro.setData(Uri.parse("market://details?id=com.lorroria.android.ebp"));
				// If no activity can handle the market URI, the tap does nothing, since
				// startActivity would otherwise throw ActivityNotFoundException.
				if (intentBuyPro.resolveActivity(getPackageManager()) != null) {
					startActivity(intentBuyPro);
				}
			}
		});

		alertDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only dismisses the dialog, and the checkbox stays checked.
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	public void showWarning() {
		SharedPreferences sharedPreference_settings = PreferenceManager.getDefaultSharedPreferences(this);

		// The default of false means no warning appears while the key has never been saved.
		// Because the toggle runs first, the warning shows only when the option was just switched
		// on, not when it is switched off.
		if (sharedPreference_settings.getBoolean("remove_partial_ring", false)) {
			AlertDialog.Builder warning = new AlertDialog.Builder(this);
			warning.setTitle(R.string.warning);
			warning.setMessage(R.string.settings_partial_ring_message);
			warning.setNegativeButton(R.string.i_understand, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The only button closes the dialog and leaves the saved setting as it is.
					dialog.cancel();
				}
			});
			warning.show();
		}
	}
}
