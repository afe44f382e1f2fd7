package com.solveren.Weather.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.weather.Weather.startup.LegalAgreementsDialogFragment;

/**
 * The older generation's licence agreement screen, started for a result by WeatherMainActivity.
 * It shows the main line's agreement; agreeing returns the screen code passed in
 * "EULA_NEXT_ACTIVITY", declining returns 100 (exit).
 */
public class twcEULAActivity extends FragmentActivity implements LegalAgreementsDialogFragment.LegalAgreementsDialogListener {

	/**
	 * Only on a fresh start; after recreation the fragment manager restores the dialog already
	 * shown, so a second one would stack on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			new LegalAgreementsDialogFragment().show(getSupportFragmentManager(), "legal");
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// -1 when the caller passed no screen code.
		setResult(getIntent().getIntExtra("EULA_NEXT_ACTIVITY", -1));
		finish();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// 100 tells the caller to exit.
		setResult(100);
		finish();
	}
}
