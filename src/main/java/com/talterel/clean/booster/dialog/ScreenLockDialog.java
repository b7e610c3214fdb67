/*
 * Offers to keep the charge screen on, and switches that setting on through GlobalSettings as soon
 * as the dialog is created. The OK button dismisses, stores the checkbox state as the setting, and
 * finishes the host activity when the box is checked. The dismiss listener stores true again
 * whenever the box is checked. showIfNeeded guards the whole flow with a one-time preference and
 * with a check of AdConfig's state and the current setting.
 */
package com.talterel.clean.booster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;

public class ScreenLockDialog extends Dialog {

    private CheckBox checkBox;
    private Activity activity;

    public ScreenLockDialog(Activity activity) {
        // Uses the MyDialog style; the second constructor accepts any style id instead.
        super(activity, R.style.MyDialog);
        this.activity = activity;
    }

    public ScreenLockDialog(Activity activity, int res) {
        super(activity, res);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_screenlock_layout);

        checkBox = (CheckBox) findViewById(R.id.checkbox);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScreenLockDialog.this.dismiss();

                // Writes the final choice: leaving the box unchecked turns the setting back off
                // after onCreate switched it on.
                GlobalSettings.setChargeScreenDisplay(activity, checkBox.isChecked());

                if (checkBox.isChecked()) {
                    activity.finish();
                }
            }
        });

        // The setting is on from the moment the dialog is created, so it stays on unless OK is
        // tapped with the box cleared.
        GlobalSettings.setChargeScreenDisplay(activity, true);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Covers dismissal by other means, such as the back key. Only a checked box is
                // written, so an unchecked dismissal leaves the value set in onCreate.
                if (checkBox.isChecked()) {
                    GlobalSettings.setChargeScreenDisplay(activity, checkBox.isChecked());
                }
            }
        });
    }


    // Shows the dialog only once, and only while the charge screen is not yet enabled
    public static boolean showIfNeeded(Activity activity) {

        // Returns true only when the dialog is shown here. The shown flag is stored before show,
        // so later calls return false. The AdConfig and setting checks skip without storing the
        // flag, so a later call can still show the dialog.
        boolean success = true;

        if (PrefHelper.getBooleanPref(activity, "screenlock_dialog_show")) {
            success = false;
        } else if ((AdConfig.getSlState(activity) < 0)
                || GlobalSettings.isChargeScreenDisplay(activity)) {
            success = false;
        } else {
            PrefHelper.putBooleanPref(activity, "screenlock_dialog_show", true);

            new ScreenLockDialog(activity).show();
        }

        return success;
    }
}
