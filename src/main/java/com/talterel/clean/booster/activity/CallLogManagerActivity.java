/*
 * Shows a screen for one call log entry, built from the launching intent's extras, with actions to
 * reply to or delete it and a native ad panel. initViews reads the extras first and sets the left
 * button's label, which onClick later compares against string resources to choose call back,
 * message or add contact. The right button deletes the entry by id off the main thread. A contact
 * photo and the ad load asynchronously and are applied on the UI thread. onDestroy saves the
 * per-number never-show choice and releases the ad loader created by loadAd.
 */
package com.talterel.clean.booster.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.facebook.ads.NativeAd;
import com.mobvista.msdk.out.Campaign;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.ads.AdChoicesHelper;
import com.talterel.clean.booster.ads.MultiAdLoader;
import com.talterel.clean.booster.base.BaseFragmentActivity;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.BitmapUtils;
import com.talterel.clean.booster.util.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CallLogManagerActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Number used for the tel: and smsto: URIs, the add-contact intent, the fallback title and the
     * never-show preference key.
     */
    private String phoneNumber;
    /**
     * Call log row id as a string; deleteCallLog passes it unchanged as the selection argument.
     */
    private String callLogId;
    private String contactName;
    /**
     * Read from the "type" extra, defaulting to 0; only the value 2 switches the left button to
     * messaging, and only for a named contact.
     */
    private int callType;
    /**
     * Split into minutes with /60 and seconds with %60 for display; a value of 0 or less leaves
     * the time view as laid out.
     */
    private int duration;
    private ImageView avatarImage;
    /**
     * Contacts row id; the photo lookup runs only when it is positive, so the default 0 skips it.
     */
    private long contactId;
    private TextView linkNameView;
    private TextView timeView;
    private TextView leftButton, rightButton;
    private CheckBox neverShowCheckBox;

    //----------ads--------
    private MultiAdLoader adManager;
    private TextView adTitle;
    private TextView adDesc;
    private ImageView adImage;
    private ImageView adIcon;
    private TextView adClickText;
    private View adLayout;
    private RelativeLayout adChoicesLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calllog_manager);
        // Touches outside the window do not finish the activity, so it closes only through the
        // close icon, the buttons or their actions.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void initViews() {
        // All extras are read before any view is filled; missing int and long extras default to 0,
        // and missing strings stay null.
        phoneNumber = getIntent().getStringExtra("phoneNum");
        callLogId = getIntent().getStringExtra("id");
        contactName = getIntent().getStringExtra("name");
        callType = getIntent().getIntExtra("type", 0);
        duration = getIntent().getIntExtra("duration", 0);
        contactId = getIntent().getLongExtra("contactId", 0);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        avatarImage = (ImageView) findViewById(R.id.iv_avatar);
        linkNameView = (TextView) findViewById(R.id.tv_linkname);
        timeView = (TextView) findViewById(R.id.tv_time);
        leftButton = (TextView) findViewById(R.id.tv_left);
        rightButton = (TextView) findViewById(R.id.tv_right);
        neverShowCheckBox = (CheckBox) findViewById(R.id.cb_never_show);
        // The left button's text doubles as its action key for onClick: a named contact gets
        // message for type 2 and call back otherwise, and an unnamed number gets add contact.
        if (!TextUtils.isEmpty(contactName)) {
            linkNameView.setText(contactName);
            if (callType == 2) {
                leftButton.setText(R.string.call_message);
                leftButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_calllog_message, 0, 0);
            } else {
                leftButton.setText(R.string.call_call_back);
                leftButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_calllog_callback, 0, 0);
            }
        } else {
            linkNameView.setText("Mobile " + phoneNumber);
            leftButton.setText(R.string.call_add_contact);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_calllog_add, 0, 0);
        }
        if (duration > 0) {
            // Example: 125 gives durMin 2 and durSec 5, both passed to the call_time format as
            // strings.
            int durMin = duration / 60;
            int durSec = duration % 60;
            String timeText = getString(R.string.call_time, "" + durMin, "" + durSec);
            timeView.setText(timeText);
        }
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        if (contactId > 0) {
            // The contact photo is read on a worker thread because it goes through the content
            // resolver; a missing photo stream or an undecodable image leaves the avatar as laid
            // out.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    if (uri != null) {
                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
                        if (input != null) {
                            final Bitmap photo = BitmapFactory
                                    .decodeStream(input);
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Only the view update is posted back to the UI thread, since views
                            // must not be touched from the worker; scaling is given the photo's
                            // own width as the target.
                            if (photo != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bitmap = BitmapUtils.scaleBitmap(photo, photo.getWidth());
                                        avatarImage.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }
                    }
                }
            }).start();
        }

        // Ad views must be looked up before loadAd, whose listener writes to them.
        initAdViews();
        loadAd();
    }

    private void initAdViews() {
        adLayout = findViewById(R.id.ll_call_ad_layout);
        adChoicesLayout = (RelativeLayout) findViewById(R.id.rl_adchoices_layout);
        adImage = (ImageView) findViewById(R.id.iv_image);
        adIcon = (ImageView) findViewById(R.id.iv_icon);
        adTitle = (TextView) findViewById(R.id.tv_title);
        adDesc = (TextView) findViewById(R.id.tv_desc);
        adClickText = (TextView) findViewById(R.id.tv_click);
    }


    /**
     * Deletes by _ID with a bound argument and returns true only when exactly one row was removed,
     * so zero rows or several both count as failure.
     */
    private boolean deleteCallLog(String id) {
        int rows = getContentResolver().delete(
                CallLog.Calls.CONTENT_URI,
                CallLog.Calls._ID + "=?", new String[]{id});
        return rows == 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                // The branch is picked by comparing the label set in initViews against the string
                // resources; a label matching none of them does nothing and leaves the activity
                // open.
                if (leftButton.getText().equals(getString(R.string.call_add_contact))) {
                    try {
                        // A failure to start the other app is printed and swallowed, and finish
                        // runs either way.
                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setType("vnd.android.cursor.dir/contact");
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                                phoneNumber);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                } else if (leftButton.getText().equals(getString(R.string.call_call_back))) {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + phoneNumber));
                        intent.setAction("android.intent.action.CALL");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                } else if (leftButton.getText().equals(getString(R.string.call_message))) {
                    try {
                        Uri uri = Uri.parse("smsto:" + phoneNumber);
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }
                break;
            case R.id.tv_right:
                // The delete runs off the main thread; the matching toast is posted to the UI
                // thread, and finish is called after posting, whatever the result.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (deleteCallLog(callLogId)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(context, R.string.call_log_delete_success);
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(context, R.string.call_log_delete_fail);
                                }
                            });
                        }
                        finish();
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    public void loadAd() {
        // The loader is created once and reused on later calls, then released in onDestroy.
        if (null == adManager) {
            adManager = new MultiAdLoader(context);
        }
        adManager.loadAds(10005, new MultiAdLoader.AdEventListener() {
            @Override
            public void onAdLoaded(Record record) {
                int type = record.code;
                // 10 and 30 are the ad source types that can be shown here; 30 wraps the ad in a Campaign
                if (type == 10 ||
                        type == 30) {
                    // Counts how many ads of the accepted types reached this screen, stored under
                    // call_remind_show_count; other types are neither counted nor shown.
                    int prefAdCount = PrefHelper
                            .getIntPrefOrDefault(context, "call_remind_show_count",
                                    0);
                    PrefHelper.putIntPref(context, "call_remind_show_count",
                            prefAdCount + 1);

                    Picasso.with(context).load(Uri.parse(record.iconUrl)).into
                            (adIcon);
                    Picasso.with(context).load(Uri.parse(record.imageUrl)).into
                            (adImage);
                    adTitle.setText(record.title);
                    adDesc.setText(record.body);
                    // An empty call-to-action text falls back to the install label.
                    if (!TextUtils.isEmpty(record.callToAction)) {
                        adClickText.setText(record.callToAction);
                    } else {
                        adClickText.setText(R.string.action_install);
                    }
                    // For type 30 the native ad sits inside the Campaign, and the AdChoices view
                    // is added only when hasAdChoices is set; other types cast the ad object
                    // directly.
                    if (type == 30) {
                        if (record.hasAdChoices) {
                            Campaign campaign = (Campaign) record
                                    .payload;
                            AdChoicesHelper.showAdChoices(context,
                                    adChoicesLayout,
                                    (NativeAd) campaign
                                            .getNativead());
                        }
                    } else {
                        AdChoicesHelper.showAdChoices(context,
                                adChoicesLayout,
                                (NativeAd) record.payload);
                    }
                    // The image and call-to-action text are always clickable; type 30 also
                    // registers the icon, description and title, and the whole panel joins when
                    // AdConfig.isFtEnabled returns true.
                    List<View> clickView = new ArrayList<>();
                    clickView.add(adImage);
                    if (type == 30) {
                        clickView.add(adIcon);
                        clickView.add(adDesc);
                        clickView.add(adTitle);
                    }
                    clickView.add(adClickText);
                    if (AdConfig.isFtEnabled(context)) {
                        clickView.add(adLayout);
                    }
                    // The panel is made visible and animated before registration, so
                    // registerNativeView receives the shown layout together with the same record.
                    adLayout.setVisibility(View.VISIBLE);
                    adLayout.startAnimation(AnimationUtils.loadAnimation(context,
                            R.anim.grow_from_middle));
                    adManager.registerNativeView(adLayout,
                            clickView, record);
                }
            }

            // The remaining callbacks are empty, so an error just means the panel is never made
            // visible here.
            @Override
            public void onAdClicked(Record record) {

            }

            @Override
            public void onAdError(String error) {

            }

            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }


    /**
     * The never-show flag is stored under never_show_ followed by the number, and the checkbox is
     * read when the activity is destroyed rather than when it is ticked.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (neverShowCheckBox.isChecked()) {
            PrefHelper.putBooleanPref(context, "never_show_"+phoneNumber, true);
        }

        // adManager is null if loadAd never ran, hence the check.
        if (adManager != null) {
            adManager.release();
        }
    }

    /**
     * A back press with repeat count 0 is consumed, so back does not close the screen; only
     * repeated back events and other keys reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
