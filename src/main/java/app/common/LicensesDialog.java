/*
 * Shows a dialog fragment whose body is a WebView that loads the bundled licenses page, with one
 * OK button that dismisses it. show() replaces any fragment already registered under the
 * "dialog_licenses" tag and puts the new one on the back stack.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import com.rensatix.android.umn_transit.R;

/**
 * Displays all the licenses built into the application,
 * loaded from the open_source_licenses.html asset.
 */
public class LicensesDialog extends DialogFragment {

    private static void dismissDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    public static void show(Activity c) {
        FragmentManager fm = c.getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Removing an earlier fragment with the same tag in the same transaction keeps only one
        // licenses dialog on screen when show() is called again.
        Fragment prev = fm.findFragmentByTag("dialog_licenses");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        // Putting the transaction on the back stack lets the Back key pop the dialog.
        fragmentTransaction.addToBackStack(null);

        // Create and show the dialog_licenses.
        DialogFragment newFragment = new LicensesDialog();
        newFragment.show(fragmentTransaction, "dialog_licenses");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView view = new WebView(this.getActivity());
        view.loadUrl("file:///android_asset/open_source_licenses.html");

        return new AlertDialog.Builder(this.getActivity())
                .setTitle("Open Source Licenses")
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> dismissDialog(dialog, which))
                .create();
    }
}
