/*
 * Builds the app's alert dialogs from layouts, string resources and click listeners. Every dialog
 * except the update prompt goes through showDialog, which records it in openDialogs until its
 * dismiss listener removes it. Simple dialogs are built inline. The feedback and
 * notification-creation dialogs use small private classes whose fields carry the user's choice
 * from one click callback to the next. Button handlers call StopAlertManager's async create and
 * delete methods, launch an email chooser, or open the app's store listing, while
 * createUpdateDialog only returns its dialog for the caller to show.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatix.android.umn_transit.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.transit.Rider;
import app.transit.StopAlertManager;
import app.banner.BusNotification;
import app.banner.Stop;

/**
 * Static helpers that build and show the app's dialogs; every dialog passed to showDialog is
 * recorded in openDialogs until it is dismissed.
 */
public class DialogHelper {

    /**
     * Every dialog passed to showDialog is appended here while holding this list's lock, and
     * removed when it is dismissed.
     */
    private static final List<Dialog> openDialogs = new ArrayList<Dialog>();
    public static void showAboutDialog(Context context) {

        // Inflated without a parent so the dialog can host the view; the findViewById call below
        // searches only this view's tree.
        View view = View.inflate(context, R.layout.about_dialog, null);
        final TextView versionTextView = view.findViewById(R.id.versionTextView);
        final StringBuilder stringBuilder = new StringBuilder();
        final String version = AppUtils.getVersionName(context);
        // A null version leaves the builder empty, so the label shows nothing rather than the
        // version prefix alone.
        if(version!=null) {
            stringBuilder.append(context.getString(R.string.version));
            stringBuilder.append(" ");
            stringBuilder.append(version);
        }
        versionTextView.setText(stringBuilder.toString());

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.about)
            .setIcon(R.drawable.ic_action_about_light)
            .setView(view)
            .setPositiveButton(R.string.close, null)
            .create();
        showDialog(dialog);
    }

    /**
     * The message is assembled from the notification's minutesBefore; for 10 it reads the
     * notification_set_for text, a space, 10, a space, the minutes_before_arrival text and a
     * period.
     */
    public static void showStopNotificationDialog(Context context, final StopAlertManager alertManager, final BusNotification notification) {

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.stop_notification_title)
            .setIcon(R.drawable.ic_action_device_access_alarms)
            .setMessage(context.getString(R.string.notification_set_for) + " " + notification.minutesBefore + " " + context.getString(R.string.minutes_before_arrival) + ".")
            .setNegativeButton(R.string.cancel_notification_button,
                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Deletion goes through the manager's async call, so this click returns at
                    // once and the dialog closes without waiting for the result.
                    alertManager.deleteAlertAsync(notification);
                }
            })
            .setNeutralButton(R.string.close,
                new DialogInterface.OnClickListener() {
                // Nothing to do here: AlertDialog dismisses itself after a button click, so this
                // button only closes the dialog.
                public void onClick(DialogInterface dialog, int id) {}
            })
            .create();

        showDialog(dialog);
    }

    public static void showChangeLogDialog(Context context) {

        View view = View.inflate(context, R.layout.activity_changelog, null);
        TextView changeLogView = view.findViewById(R.id.changeLogView);
        // The change log string resource holds HTML markup, which fromHtml turns into styled text
        // before it is set on the view.
        changeLogView.setText(Html.fromHtml(context.getResources().getString(R.string.change_log_text)));

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.change_log)
            .setIcon(R.drawable.ic_action_about_light)
            .setView(view)
            .setPositiveButton(R.string.close, null)
            .create();

        showDialog(dialog);
    }

    public static void showMessageDialog(Context context, String title, String msg) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The explicit dismiss and the dialog's own close after the click both end in
                // showDialog's dismiss listener, which drops the dialog from openDialogs.
                dialog.dismiss();
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.ic_action_alerts_and_states_error)
                .setPositiveButton(R.string.ok, onClickListener)
                .create();

        showDialog(dialog);
    }

    /**
     * The rider supplies both the first option's label and, for that option, the recipient
     * address.
     */
    public static void showFeedbackDialog(Context context, Rider rider) {
        new FeedbackDialog(rider, context).show();
    }

    /**
     * Holds the option labels and the chosen index across the list and Continue callbacks of one
     * dialog; a fresh instance per call keeps each dialog's choice separate.
     */
    private static class FeedbackDialog
    {
        /**
         * Starts at 0 to match the item checked by setSingleChoiceItems, because the list listener
         * only fires when the user taps an entry.
         */
        private int selectedIndex = 0;
        private Rider rider;
        private Context context;
        private final String[] options;

        public FeedbackDialog(Rider rider, Context context)
        {
            this.rider = rider;
            this.context = context;

            // Order matters: the Continue handler routes index 0 to the rider's address and
            // indexes 1 and 2 to the support address, with the option text as subject.
            options =  new String[]{
                context.getString(R.string.contact) + " " + rider.getName(),
                context.getString(R.string.app_feature_request),
                context.getString(R.string.app_bug_report)
            };
        }

        /**
         * Builds the email body: a header, the app name, the version name and code when available,
         * the Android release and SDK level, the device name and the local time, then blank lines
         * and a Message header so the user types below the state block.
         */
        private String buildStateInfo() {
            StringBuilder stateInfo = new StringBuilder();
            stateInfo.append("----- State Information -----");
            stateInfo.append("\n\n");
            stateInfo.append("App Name: ");
            stateInfo.append(context.getString(R.string.app_name));
            stateInfo.append("\n");

            final String version = AppUtils.getVersionName(context);
            if(version!=null) {
                stateInfo.append("App Version Name: ");
                stateInfo.append(version);
                stateInfo.append("\n");
            }

            final int app_version_code = AppUtils.getVersionCode(context);
            // A negative code is treated as unavailable and left out of the body.
            if(app_version_code>=0) {
                stateInfo.append("App Version Code: ");
                stateInfo.append(app_version_code);
                stateInfo.append("\n");
            }

            stateInfo.append("Android Release: ");
            stateInfo.append(Build.VERSION.RELEASE);
            stateInfo.append("\n");

            stateInfo.append("Android SDK: ");
            stateInfo.append(Build.VERSION.SDK_INT);
            stateInfo.append("\n");

            stateInfo.append("Device Name: ");
            stateInfo.append(AppUtils.getDeviceName());
            stateInfo.append("\n");

            // add current date and time
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy hh:mm:ss a", Locale.getDefault());
            // Uses the device's default locale, with the month first, a two-digit year and 12-hour
            // time with an AM/PM marker.
            final String currentDateAndTime = df.format(new Date(System.currentTimeMillis()));
            stateInfo.append("Date and Time: ");
            stateInfo.append(currentDateAndTime);
            stateInfo.append("\n");

            // add space for message box
            stateInfo.append("\n");
            stateInfo.append("\n");
            stateInfo.append("\n");
            stateInfo.append("\n");
            stateInfo.append("----- Message -----");
            stateInfo.append("\n");
            stateInfo.append("\n");

            return stateInfo.toString();
        }

        public void show()
        {
            // For a single-choice list, whichButton is the tapped item's position, not a button
            // constant.
            final DialogInterface.OnClickListener onOptionsClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    selectedIndex = whichButton;
                }
            };

            final DialogInterface.OnClickListener onContinueClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The chosen option's text is read at click time, so it reflects the last tap
                    // in the list.
                    String title = options[selectedIndex];
                    String body = buildStateInfo();

                    // build message
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser toward apps that handle email.
                    emailIntent.setType("message/rfc822");

                    // recipient and subject
                    String subject;
                    // Index 0 addresses the rider with the rider_concern subject; any other index
                    // goes to the fixed support address with the option label as subject.
                    if (selectedIndex == 0) {
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{rider.getEmail()});
                        subject = context.getString(R.string.rider_concern);
                    } else {
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@transit.example"});
                        subject = title;
                    }

                    // subject
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                    // message body
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

                    // send
                    try {
                        // The chooser lets the user pick a mail app; if no app can handle the
                        // intent, startActivity throws and a toast is shown instead.
                        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_mail_with_elipsis)));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(context, R.string.there_are_no_email_clients_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // Item 0 starts checked, and Cancel has no listener, so it only closes the dialog.
            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.send_feedback)
                .setIcon(R.drawable.ic_action_feedback)
                .setSingleChoiceItems(options, 0, onOptionsClickListener)
                .setPositiveButton(R.string.continue_str, onContinueClickListener)
                .setNegativeButton(R.string.cancel, null)
                .create();

            showDialog(dialog);

        }

    }

    public static void showDeleteErrorDialog(Context context) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.error_deleting_notification_title)
                .setMessage(R.string.error_deleting_notification_msg)
                .setIcon(R.drawable.ic_action_alerts_and_states_error)
                .setPositiveButton(R.string.ok, onClickListener)
                .create();

        showDialog(dialog);
    }

    /**
     * firstBusButtonChecked picks which radio button starts selected; the stop and manager are
     * passed through to the Create handler.
     */
    public static void showCreateNotificationDialog(Context context, Stop stop, StopAlertManager stopAlertManager, boolean firstBusButtonChecked) {
        new CreateNotificationDialog(context).show(stop, stopAlertManager, firstBusButtonChecked);
    }

    private static class CreateNotificationDialog
    {
        /**
         * Must equal the picker's initial value of 5, because the change listener only updates
         * this field when the user moves the wheel; an untouched picker creates a 5-minute
         * notification.
         */
        private int minutes = 5;
        private Context context;

        public CreateNotificationDialog(Context context) {
            this.context = context;
        }

        public void show(final Stop stop, final StopAlertManager alertManager, final boolean firstBusButtonChecked)
        {
            View view = View.inflate(context, R.layout.notification_creation_dialog, null);

            final RadioButton firstBusButton = view.findViewById(R.id.firstBusButton);
            final RadioButton secondBusButton = view.findViewById(R.id.secondBusButton);

            // When the first bus is not wanted, toggling the second button selects it; the choice
            // is read back only through firstBusButton.isChecked() when Create is pressed.
            if(!firstBusButtonChecked) secondBusButton.toggle();

            final NumberPicker numMinsNumberPicker = view.findViewById(R.id.numMinsNumberPicker);
            // Limits the lead time to 1 to 60 minutes; with wrapping off, the wheel stops at each
            // end instead of jumping from 60 to 1.
            numMinsNumberPicker.setMinValue(1);
            numMinsNumberPicker.setMaxValue(60);
            numMinsNumberPicker.setValue(5);
            numMinsNumberPicker.setWrapSelectorWheel(false);
            // Keeps the picker's inner text field from taking focus, so the keyboard does not open
            // and values change only by scrolling.
            numMinsNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            numMinsNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    minutes = newVal;
                }
            });

            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.create_notification)
                .setIcon(R.drawable.ic_action_alerts_and_states_add_alarm)
                .setView(view)
                .setPositiveButton(R.string.create_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Hands creation to the manager asynchronously, using the current minutes
                        // and whether the first bus is selected.
                        alertManager.createAlertAsync(stop, minutes, firstBusButton.isChecked());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();

            showDialog(dialog);
        }

    }

    /**
     * Only the ALREADY_EXISTS and CREATION_ERROR results show a dialog; any other result shows
     * nothing.
     */
    public static void showCreateResultDialog(final Context context, StopAlertManager.AlertResult result) {
        if(result == StopAlertManager.AlertResult.ALREADY_EXISTS) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.duplicate_notification)
                .setMessage(R.string.notifications_already_exists_msg)
                .setIcon(R.drawable.ic_action_alerts_and_states_error)
                .setPositiveButton(R.string.ok, onClickListener)
                .create();

            showDialog(dialog);
        }
        else if(result == StopAlertManager.AlertResult.CREATION_ERROR) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            };

            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.error_creating_notification_msg)
                .setMessage(R.string.error_creating_notification_text)
                .setIcon(R.drawable.ic_action_alerts_and_states_error)
                .setPositiveButton(R.string.ok, onClickListener)
                .create();

            showDialog(dialog);
        }
    }

    /**
     * Creates a dialog asking the user to update the app to the latest version.
     *
     * @param context   The Context used to create the dialog UI.
     * @param activity  The activity that is finished when the user declines the update.
     * @return          The dialog UI.
     */
    public static Dialog createUpdateDialog(Context context, final Activity activity) {
        // Built but not passed to showDialog, so it is not tracked in openDialogs and the caller
        // must show it.
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle("New version available")
                .setMessage("Please, update app to latest version to continue getting the latest transit information.")
                .setPositiveButton("Update",
                        (di, id) -> onUpdateClicked(context, di, id))
                .setNegativeButton("No, thanks",
                        (dialog1, which) -> onNoThanksClicked(activity, dialog1, which))
                .create();
        return dialog;
    }

    /**
     * The dialog and button id are unused; AlertDialog closes itself after the click.
     */
    private static void onUpdateClicked(Context context, DialogInterface dialog, int id) {
        openPlayStore(context);
    }

    private static void onNoThanksClicked(Activity activity, DialogInterface dialog, int which) {
        // Declining finishes the given activity, which may differ from the context used to build
        // the dialog.
        activity.finish();
    }

    private static void openPlayStore(Context context) {
        // The store listing link is built from this app's package name and opened with a VIEW
        // intent.
        String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets startActivity work when the context is not an Activity, such as an
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void showDialog(Dialog dialog) {
        // The lock covers both add and show, and the dismiss listener takes the same lock before
        // removing, so list changes never interleave.
        synchronized (openDialogs) {
            openDialogs.add(dialog);
            // This replaces any dismiss listener set earlier on the dialog, so a listener attached
            // before this call is lost.
            dialog.setOnDismissListener(shown -> {
                synchronized (openDialogs) {
                    openDialogs.remove(shown);
                }
            });
            dialog.show();
        }
    }
}
