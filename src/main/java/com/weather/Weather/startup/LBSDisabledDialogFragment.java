package com.weather.Weather.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.solveren.Weather.R;

/**
 * Shown when location services are off; offers to open settings or to postpone, reporting the
 * choice through LBSDisabledDialogListener.
 */
public class LBSDisabledDialogFragment extends DialogFragment {

    /** The listener for the dialog fragments */
    public interface LBSDisabledDialogListener {
        void onDialogSettingsClick( DialogFragment dialog );
        void onDialogLaterClick( DialogFragment dialog );
    }

    /** Use this instance of the interface to deliver action events */
    LBSDisabledDialogListener mListener;

    /** Override the Fragment.onAttach() method to instantiate the LBSDisabledDialogListener */
    @Override
    public void onAttach( Activity activity ) {
        // The host must implement LBSDisabledDialogListener, otherwise attaching fails at once
        // with a ClassCastException instead of failing later on a click.
        super.onAttach(activity);

        // verify that the host activity implements the callback interface
        try {
            // instantiate the LBSDisabledDialogListener so we can send events to the host
            mListener = (LBSDisabledDialogListener) activity;
        } catch( ClassCastException e ) {
            // the activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement LBSDisabledDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        final TextView tv = new TextView( getActivity() );
        tv.setMovementMethod( LinkMovementMethod.getInstance() );
        tv.setClickable( true );
        tv.setPadding( 4, 2, 4, 2 );

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        tv.setText(R.string.lbs_disabled_dialog_text);
        builder.setView(tv);
        builder.setPositiveButton( R.string.dialog_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        // mListener is not null-checked here, so a click relies on onAttach having
                        // run.
                        mListener.onDialogSettingsClick( LBSDisabledDialogFragment.this );
                    }
                }
        );
        builder.setNegativeButton( R.string.dialog_later,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        mListener.onDialogLaterClick( LBSDisabledDialogFragment.this );
                    }
                } );
        // Not cancelable, so the user must choose Settings or Later and one of the two callbacks
        // always fires.
        builder.setCancelable(false);
        setCancelable(false);
        return builder.create();
    }
}
