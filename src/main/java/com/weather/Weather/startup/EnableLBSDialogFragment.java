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
 * Asks the user whether to turn on location services; the host activity gets the answer through
 * EnableLBSDialogListener.
 */
public class EnableLBSDialogFragment extends DialogFragment {

    /** The listener for the dialog fragments */
    public interface EnableLBSDialogListener {
        void onDialogEnableLBSClick( DialogFragment dialog );
        void onDialogDisableLBSClick( DialogFragment dialog );
    }

    /** Use this instance of the interface to deliver action events */
    EnableLBSDialogListener mListener;

    /** Override the Fragment.onAttach() method to instantiate the EnableLBSDialogListener */
    @Override
    public void onAttach( Activity activity ) {
        // The host must implement EnableLBSDialogListener, otherwise attaching fails at once with
        // a ClassCastException instead of failing later on a click.
        super.onAttach(activity);

        // verify that the host activity implements the callback interface
        try {
            // instantiate the EnableLBSDialogListener so we can send events to the host
            mListener = (EnableLBSDialogListener) activity;
        } catch( ClassCastException e ) {
            // the activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement EnableLBSDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        final TextView tv = new TextView( getActivity() );
        // LinkMovementMethod makes links in the message text clickable.
        tv.setMovementMethod( LinkMovementMethod.getInstance() );
        tv.setClickable( true );
        tv.setPadding( 4, 2, 4, 2 );

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        tv.setText(R.string.lbs_dialog_text);
        builder.setView(tv);
        builder.setPositiveButton( R.string.dialog_enable,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        // mListener is not null-checked here, so a click relies on onAttach having
                        // run.
                        mListener.onDialogEnableLBSClick( EnableLBSDialogFragment.this );
                    }
                }
        );
        builder.setNegativeButton( R.string.dialog_disable,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        mListener.onDialogDisableLBSClick( EnableLBSDialogFragment.this );
                    }
                } );
        // Back and outside taps cannot dismiss it, so the dialog only closes through one of the
        // two buttons and the host always gets a callback.
        builder.setCancelable(false);
        setCancelable(false);
        return builder.create();
    }
}
