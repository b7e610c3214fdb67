/*
 * Presents the app's settings: rows that open screens or dialogs, and check boxes that write
 * reminder and display flags through GlobalSettings. onCreate sets the layout and registers
 * fileSizeReceiver for "com.change.filesize"; the receiver updates the large-file size label and
 * saves the value, and onDestroy unregisters it. initViews loads each box's saved state and the
 * "largesize" value, which defaults to "10M". Changing the charge-screen or notification box also
 * starts the matching service after the flag is written.
 */
package com.talterel.clean.booster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.dialog.LargeFileSizeDialog;
import com.talterel.clean.booster.dialog.TemperatureUnitDialog;
import com.talterel.clean.booster.screenlock.ScreenLockService;
import com.talterel.clean.booster.service.ResidentNotifyService;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ShortcutHelper;
import com.talterel.clean.booster.util.ToastUtils;
import com.talterel.clean.booster.util.ToolbarHelper;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    TextView aboutView;
    RelativeLayout tapBoostLayout;
    RelativeLayout ignoreListLayout;
    RelativeLayout openScreenLayout;
    RelativeLayout largeFilesSizeLayout;

    CheckBox tempReminderBox;
    CheckBox boostReminderBox;
    CheckBox junkReminderBox;
    CheckBox callReminderBox;
    CheckBox notificationToggleBox;
    CheckBox chargeScreenBox;
    CheckBox installReminderBox;
    TextView fileSizeView;
    RelativeLayout temperatureListLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ToolbarHelper.initToolbar(this, R.string.menu_setting);

        // Registration is wrapped so that a failure still leaves the screen usable.
        // fileSizeReceiver is already set here because field initializers run when the object is
        // constructed, before onCreate.
        try {
            IntentFilter itFilter = new IntentFilter("com.change.filesize");
            registerReceiver(fileSizeReceiver, itFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void initViews() {
        tapBoostLayout = (RelativeLayout) findViewById(R.id.rl_tap_boost);
        tapBoostLayout.setOnClickListener(this);
        ignoreListLayout = (RelativeLayout) findViewById(R.id.rl_ignore_list);
        ignoreListLayout.setOnClickListener(this);
        openScreenLayout = (RelativeLayout) findViewById(R.id.rl_open_screen);
        aboutView = (TextView) findViewById(R.id.about);
        aboutView.setOnClickListener(this);
        largeFilesSizeLayout = (RelativeLayout) findViewById(R.id.choose_large_files_size);
        largeFilesSizeLayout.setOnClickListener(this);
        fileSizeView = (TextView) findViewById(R.id.choose_file_size);
        // "10M" is shown when no size was ever saved; the label is the resource text, a space, and
        // then the stored string as it is.
        String fileSize = PrefHelper.getStringPrefOrDefault(this, "largesize", "10M");
        fileSizeView.setText(getResources().getString(R.string.files_size_show) + " " + fileSize);

        boostReminderBox = (CheckBox) findViewById(R.id.cb_boost_reminder);
        junkReminderBox = (CheckBox) findViewById(R.id.cb_junk_reminder);
        notificationToggleBox = (CheckBox) findViewById(R.id.cb_notification_toggle);
        chargeScreenBox = (CheckBox) findViewById(R.id.cb_open_chargescreen);
        tempReminderBox = (CheckBox) findViewById(R.id.cb_temp_reminder);
        callReminderBox = (CheckBox) findViewById(R.id.cb_call_reminder);
        installReminderBox = (CheckBox) findViewById(R.id.cb_install_reminder);

        // Listeners are attached before the saved states are applied, so setChecked fires
        // onCheckedChanged for any box whose saved state differs from its current one. That writes
        // the same value back and, for the notification and charge-screen boxes, starts their
        // services.
        boostReminderBox.setOnCheckedChangeListener(this);
        junkReminderBox.setOnCheckedChangeListener(this);
        notificationToggleBox.setOnCheckedChangeListener(this);
        tempReminderBox.setOnCheckedChangeListener(this);
        callReminderBox.setOnCheckedChangeListener(this);
        installReminderBox.setOnCheckedChangeListener(this);
        chargeScreenBox.setOnCheckedChangeListener(this);

        boostReminderBox.setChecked(GlobalSettings.isBoostRemind(this));
        junkReminderBox.setChecked(GlobalSettings.isJunkFileRemind(this));
        notificationToggleBox.setChecked(GlobalSettings.isNotificationEnable(this));
        chargeScreenBox.setChecked(GlobalSettings.isChargeScreenDisplay(this));
        tempReminderBox.setChecked(GlobalSettings.isCpuTempNtfDisplay(this));
        callReminderBox.setChecked(GlobalSettings.isRecentCallEnable(this));
        installReminderBox.setChecked(GlobalSettings.isInstallRemind(this));

        temperatureListLayout = (RelativeLayout) findViewById(R.id.rl_temperature_list);
        temperatureListLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_tap_boost:
                // Creates a home-screen shortcut to ShortcutBoostActivity and confirms it with a
                // toast.
                ShortcutHelper.createShortcut(context, new Intent(context, ShortcutBoostActivity.class), R.drawable.shortcut_icon, R.string.shortcut_name);
                ToastUtils.showToast(context, R.string.shortcut_create);
                break;
            case R.id.rl_ignore_list:
                Intent intent = new Intent(this, IgnoreListActivity.class);
                startActivity(intent);
                break;
            case R.id.choose_large_files_size:
                // This screen learns a newly chosen size only through fileSizeReceiver, not from
                // the dialog object.
                LargeFileSizeDialog largefileSizeChooseDialog = new LargeFileSizeDialog(this, R.style.MyDialog);
                largefileSizeChooseDialog.show();
                break;
            case R.id.about:
                Intent about = new Intent(this, AboutActivity.class);
                startActivity(about);
                break;
            case R.id.rl_temperature_list:
                TemperatureUnitDialog temperatureDialog = new TemperatureUnitDialog(this, R.style.MyDialog);
                temperatureDialog.show();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_temp_reminder:
                GlobalSettings.setCpuTempNtfDisplay(context, isChecked);
                break;
            case R.id.cb_open_chargescreen:
                GlobalSettings.setChargeScreenDisplay(context, isChecked);
                startService(new Intent(context, ScreenLockService.class));
                break;
            case R.id.cb_install_reminder:
                GlobalSettings.setInstallRemind(context, isChecked);
                break;
            case R.id.cb_call_reminder:
                GlobalSettings.setRecentCallEnable(context, isChecked);
                break;
            case R.id.cb_notification_toggle:
                GlobalSettings.setNotificationEnable(context, isChecked);
                startService(new Intent(context, ResidentNotifyService.class));
                break;
            case R.id.cb_boost_reminder:
                GlobalSettings.setBoostRemind(context, isChecked);
                break;
            case R.id.cb_junk_reminder:
                GlobalSettings.setJunkFileRemind(context, isChecked);
                break;
        }
    }

    /**
     * Takes the "filesize" string extra from any broadcast of "com.change.filesize", shows it in
     * the label and saves it under "largesize". That is the key initViews reads, so the choice is
     * shown again the next time this screen opens.
     */
    BroadcastReceiver fileSizeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filterSize = intent.getStringExtra("filesize");
            fileSizeView.setText(getResources().getString(R.string.files_size_show) + " " + filterSize);
            PrefHelper.putStringPref(SettingActivity.this, "largesize", filterSize);
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Mirrors the guarded registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException, which is caught here.
        try {
            unregisterReceiver(fileSizeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
