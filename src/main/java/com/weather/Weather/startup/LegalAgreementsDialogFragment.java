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
 * Shows the legal agreement text with agree and disagree buttons; the host activity receives the
 * answer through LegalAgreementsDialogListener.
 */
public final class LegalAgreementsDialogFragment extends DialogFragment {

    /** The activity that creates an instance of this dialog fragment must implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface LegalAgreementsDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    private LegalAgreementsDialogListener mListener;

    /** Override the Fragment.onAttach() method to instantiate the LegalAgreementsDialogListener */
    @Override
    public void onAttach(final Activity activity) {
        // The host must implement LegalAgreementsDialogListener, otherwise attaching fails at once
        // with a ClassCastException.
        super.onAttach(activity);
        // verify that the host activity implements the callback interface
        try {
            // instantiate the LegalAgreementsDialogListener so we can send events to the host
            mListener = (LegalAgreementsDialogListener) activity;
        }
        catch (ClassCastException e) {
            // the activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final TextView tv = new TextView(getActivity());
        // Links in the agreement text open on tap through LinkMovementMethod.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setClickable(true);
        tv.setPadding(4, 2, 4, 2);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message body comes from the BUILD_EULA_TYPE string resource.
        tv.setText(R.string.BUILD_EULA_TYPE);
        builder.setTitle(R.string.title_Welcome);
        builder.setView(tv);
        builder.setPositiveButton(R.string.agree,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // If the listener was never set, the click closes the dialog without
                        // telling anyone.
                        if (mListener != null) {
                            mListener.onDialogPositiveClick(LegalAgreementsDialogFragment.this);
                        }
                    }
                }
        );
        builder.setNegativeButton(R.string.donotagree,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (mListener != null) {
                            mListener.onDialogNegativeClick(LegalAgreementsDialogFragment.this);
                        }
                    }
                }
        );
        // Not cancelable, so back and outside taps cannot skip the agreement; only the two buttons
        // close it.
        builder.setCancelable(false);
        return builder.create();
    }

}
