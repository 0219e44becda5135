/*
 * Shows a single-choice list of session types from a string array resource and reports the pick or
 * a cancel to the host activity. The host must implement the nested listener interface, and
 * attaching to any other context throws a ClassCastException.
 */
package com.fenmevia.docdetect;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenmevia.imageprocessing.R;

public class SessionTypeDialog extends DialogFragment {

    SessionTypeDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as SessionTypeDialogListener so we can send events to it
            listener = (SessionTypeDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement SessionTypeDialogListener");
        }
    }

    public interface SessionTypeDialogListener {
        void onSessionTypeChosen(String sessionType);
        void onCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String[] items = getResources().getStringArray(R.array.session_type_choices);
        // A one-element array lets the click lambda change the choice, since lambdas capture only
        // effectively final locals. Its default matches checked index 0, so uploading without
        // touching the list sends items[0].
        String[] chosenType = new String[1];
        chosenType[0] = items[0];

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Pick the Session Type")
               .setSingleChoiceItems(R.array.session_type_choices, 0, (dialog, which) -> {
                   // which is the row index within the same array resource, so it indexes items
                   // directly.
                   chosenType[0] = items[which];
               })
               .setPositiveButton("Upload Session", (dialog, which) -> {
                    listener.onSessionTypeChosen(chosenType[0]);
               })
       .setNegativeButton("Cancel", (dialog, which) -> {
           // Only the Cancel button reaches onCancelled here.
           listener.onCancelled();
       });

        return builder.create();
    }

}
