/*
 * Lists installed apps whose package names are not in the stored ignore list, with a search box
 * that narrows the list by label. initViews starts LoadNotIgnoredAppsThread, which builds the list
 * off the main thread and posts it to refreshHandler; the adapter is created on that result unless
 * a search created one earlier. Each text change posts the text to searchHandler, whose filterApps
 * attaches a new adapter over the matches or the full list. Back finishes the screen with a fade.
 */
package com.talterel.clean.booster.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.adapter.IgnoreListAdapter;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.database.IgnoreListStore;
import com.talterel.clean.booster.model.IgnoreInfo;
import com.talterel.clean.booster.util.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

public class NotIgnoreListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until the first load result or the first search, which is why refreshHandler checks it
     * before creating one.
     */
    IgnoreListAdapter adapter;
    ListView appList;
    /**
     * Full list of not-ignored apps. Only refreshHandler adds to it, and filterApps and the clear
     * button build adapters over it.
     */
    ArrayList<IgnoreInfo> notIgnoredApps = new ArrayList<IgnoreInfo>();
    TextView settingButton;
    EditText searchInput;
    ImageView clearSearchButton;

    /**
     * Adds the loaded apps in obj to notIgnoredApps. The first load creates the adapter. If an
     * adapter already exists, for example from a search, it is only notified.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    notIgnoredApps.addAll((ArrayList<IgnoreInfo>) msg.obj);
                    if (adapter == null) {
                        adapter = new IgnoreListAdapter(NotIgnoreListActivity.this,
                                notIgnoredApps);
                        appList.setAdapter(adapter);
                    } else {
                        // An existing adapter is kept and only notified, whichever list it was
                        // built over.
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Runs filterApps on the main thread for what 1, reading the text from the "searchtext" key
     * set by the TextWatcher in onCreate.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Bundle bundle = msg.getData();
                    String searchText = bundle.getString("searchtext");
                    filterApps(searchText);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_ignore_list);
        ToolbarHelper.initToolbar(activity, R.string.activity_not_ignore_list);
        // searchInput is assigned only in initViews, which therefore must have run before this
        // line.
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shown on every change; filterApps hides it again when the text is blank.
                clearSearchButton.setVisibility(View.VISIBLE);
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("searchtext", s.toString());
                msg.setData(bundle);
                searchHandler.sendMessage(msg);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void initViews() {
        settingButton = (TextView) findViewById(R.id.ic_notification_setting);
        // The toolbar view that IgnoreListActivity shows as its add button is hidden on this
        // screen.
        settingButton.setVisibility(View.GONE);
        appList = (ListView) findViewById(R.id.not_ignore_apps);
        searchInput = (EditText) findViewById(R.id.et_search);
        clearSearchButton = (ImageView) findViewById(R.id.search_content_delete);
        clearSearchButton.setOnClickListener(this);
        // The only place the list is loaded. The load appends without clearing, so a second
        // start would duplicate entries.
        new LoadNotIgnoredAppsThread().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_content_delete:
                // Resets to the full list. setText("") then fires onTextChanged, which shows the
                // clear button and posts a blank search; filterApps then hides the button and
                // attaches another full-list adapter.
                adapter = new IgnoreListAdapter(this, notIgnoredApps);
                appList.setAdapter(adapter);
                clearSearchButton.setVisibility(View.GONE);
                searchInput.setText("");
                searchInput.setHint("Search apps");
                break;
        }
    }

    /**
     * Uses the same filters as the ignore list loader with the last test inverted. It skips
     * entries without ApplicationInfo, this app, apps without a sourceDir and system apps that
     * were never updated, and keeps those whose package is absent from IgnoreListStore. Labels and
     * icons are loaded on this thread.
     */
    class LoadNotIgnoredAppsThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Filled here and handed to the main thread, which alone changes notIgnoredApps.
            ArrayList<IgnoreInfo> found = new ArrayList<IgnoreInfo>();
            PackageManager pm = context.getPackageManager();
            // Get a list of all installed apps
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            ArrayList<IgnoreInfo> list = IgnoreListStore.getInstance().getIgnoreInfos(context);
            ArrayList<String> ignoredPackages = new ArrayList<String>();
            for (IgnoreInfo info : list) {
                ignoredPackages.add(info.packageName);
            }
            // A null package list sends no message, so notIgnoredApps is not filled.
            if (packages != null) {
                for (PackageInfo packageInfo : packages) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    if (appInfo == null) {
                        continue;
                    }

                    // filter own package
                    if (appInfo.packageName.equals(context.getPackageName())) {
                        continue;
                    }

                    if (appInfo.sourceDir == null) {
                        continue;
                    }

                    // filter system app
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                        continue;
                    }
                    // keep only apps that are not in the ignore list
                    if (!ignoredPackages.contains(appInfo.packageName)) {
                        IgnoreInfo info = new IgnoreInfo();
                        info.label = appInfo.loadLabel(pm).toString();
                        info.packageName = appInfo.packageName;
                        info.icon = appInfo.loadIcon(pm);
                        found.add(info);
                    }
                }
                Message msg = new Message();
                msg.what = 0;
                msg.obj = found;
                refreshHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Blank or whitespace-only text restores an adapter over the full list and hides the clear
     * button. Other text keeps apps whose label contains it with case ignored, so "MUS" keeps a
     * label "Music". A new adapter is built on every call.
     */
    private void filterApps(String text) {
        if (text == null || text.trim().length() == 0) {
            adapter = new IgnoreListAdapter(this, notIgnoredApps);
            appList.setAdapter(adapter);
            clearSearchButton.setVisibility(View.GONE);
        } else {
            ArrayList<IgnoreInfo> matchInfos = new ArrayList<IgnoreInfo>();
            for (int i = 0; i < notIgnoredApps.size(); i++) {
                if (notIgnoredApps.get(i).label.toLowerCase().contains(text.toLowerCase())) {
                    matchInfos.add(notIgnoredApps.get(i));
                }
            }
            adapter = new IgnoreListAdapter(this, matchInfos);
            adapter.allInfos = notIgnoredApps;
            appList.setAdapter(adapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            // Back finishes with a fade and consumes the key, and other keys fall through to the
            // default handling.
            case KeyEvent.KEYCODE_BACK: {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            }
            default: {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }
}
