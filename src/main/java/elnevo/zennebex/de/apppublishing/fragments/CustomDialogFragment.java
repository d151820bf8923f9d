package elnevo.zennebex.de.apppublishing.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A plain dialog with the title, message and neutral button text given in its arguments
 * ("title", "message", "neutral_button"). The neutral button closes it.
 */
public class CustomDialogFragment extends DialogFragment {

    public static CustomDialogFragment newInstance(Bundle args) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setNeutralButton(args.getString("neutral_button"), null)
                .create();
    }
}
