/*
 * Shows the installed apps whose package names are in the stored ignore list, with a search box
 * that narrows the list by label. initViews attaches an empty adapter and starts
 * LoadIgnoredAppsThread, which builds the matching apps off the main thread and posts them to
 * refreshHandler, the only method in this class that changes ignoreApps. Each text change posts
 * the text to searchHandler, which runs filterApps and swaps in a new adapter over the matches or
 * over the full list. A "com.refresh.ignorelist" broadcast reloads the list, and both add buttons
 * open NotIgnoreListActivity.
 */
package com.talterel.clean.booster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.adapter.IgnoreAppAdapter;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.database.IgnoreListStore;
import com.talterel.clean.booster.model.IgnoreInfo;
import com.talterel.clean.booster.util.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

public class IgnoreListActivity extends BaseActivity implements View.OnClickListener {

    TextView addButton;
    ListView appList;
    EditText searchInput;
    ImageView clearSearchButton;
    TextView addIgnoreButton;
    /**
     * Full list of ignored, installed apps from the last load. filterApps searches it, and each
     * unfiltered adapter is built over this same list object.
     */
    ArrayList<IgnoreInfo> ignoreApps = new ArrayList<IgnoreInfo>();
    /**
     * Replaced by filterApps and by the clear button, so refreshHandler updates whichever adapter
     * is attached when its message arrives.
     */
    IgnoreAppAdapter adapter;

    /**
     * Created while the activity is constructed on the main thread, so messages are handled there.
     * what 0 comes from LoadIgnoredAppsThread with the apps it found in obj; they replace the
     * contents of ignoreApps, and that list goes to the adapter.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ignoreApps.clear();
                    ignoreApps.addAll((ArrayList<IgnoreInfo>) msg.obj);
                    // The attached adapter is handed the full list here, including when it was
                    // built by filterApps over matches only.
                    adapter.setIgnoreInfos(ignoreApps);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Runs filterApps on the main thread for what 1. The search text is read from the "searchtext"
     * key that the TextWatcher in onCreate puts into the message data.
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

    /**
     * Every broadcast starts a new load thread, whose result replaces the contents of ignoreApps.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            new LoadIgnoredAppsThread().start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignore_list);
        ToolbarHelper.initToolbar(activity, R.string.activity_ignore_list);
        // searchInput is assigned only in initViews, so initViews has to have run by this point or
        // this line fails on a null reference.
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shown on every change, including a change to empty text; filterApps hides it
                // again when the text is blank.
                clearSearchButton.setVisibility(View.VISIBLE);
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("searchtext", s.toString());
                msg.setData(bundle);
                // Filtering is posted rather than called directly, so it runs after this callback
                // has returned.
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
        addButton = (TextView) findViewById(R.id.ic_notification_setting);
        Drawable draw = getResources().getDrawable(R.drawable.ic_add_white);
        // Android requires a drawable passed to setCompoundDrawables to have its bounds set
        // already, so they are set to the intrinsic size first.
        draw.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
        addButton.setCompoundDrawables(draw, null, null, null);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this);
        appList = (ListView) findViewById(R.id.ignore_apps);
        searchInput = (EditText) findViewById(R.id.et_search);
        clearSearchButton = (ImageView) findViewById(R.id.search_content_delete);
        clearSearchButton.setOnClickListener(this);
        addIgnoreButton = (TextView) findViewById(R.id.add_ignore_apps);
        addIgnoreButton.setOnClickListener(this);
        // Registered here and unregistered in onDestroy; each matching broadcast reloads the list
        // through refreshReceiver.
        IntentFilter intentFilter = new IntentFilter("com.refresh.ignorelist");
        registerReceiver(refreshReceiver, intentFilter);
        // The list gets an adapter before the load finishes, starting empty; refreshHandler fills
        // this adapter when the thread reports back.
        adapter = new IgnoreAppAdapter(this, new ArrayList<IgnoreInfo>());
        appList.setAdapter(adapter);
        new LoadIgnoredAppsThread().start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshReceiver != null)
            unregisterReceiver(refreshReceiver);
    }

    /**
     * Blank or whitespace-only text restores an adapter over the full list and hides the clear
     * button. Other text keeps apps whose label contains it, ignoring case: "cam" keeps a label
     * "Camera" because "camera" contains "cam". Each call builds a new adapter rather than
     * changing the attached one.
     */
    private void filterApps(String text) {
        if (text == null || text.trim().length() == 0) {
            adapter = new IgnoreAppAdapter(this, ignoreApps);
            appList.setAdapter(adapter);
            clearSearchButton.setVisibility(View.GONE);
        } else {
            ArrayList<IgnoreInfo> matchInfos = new ArrayList<IgnoreInfo>();
            for (int i = 0; i < ignoreApps.size(); i++) {
                if (ignoreApps.get(i).label.toLowerCase().contains(text.toLowerCase())) {
                    matchInfos.add(ignoreApps.get(i));
                }
            }
            adapter = new IgnoreAppAdapter(this, matchInfos);
            adapter.allInfos = ignoreApps;
            appList.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_content_delete:
                // Resets to the full list before clearing the text. setText("") then fires
                // onTextChanged, which shows the clear button again and posts a blank search, and
                // filterApps answers that by hiding the button and attaching another full-list
                // adapter.
                adapter = new IgnoreAppAdapter(this, ignoreApps);
                appList.setAdapter(adapter);
                clearSearchButton.setVisibility(View.GONE);
                searchInput.setText("");
                searchInput.setHint("Search apps");
                break;
            // This button and the toolbar add button open the same screen with the same fade.
            case R.id.add_ignore_apps:
                Intent intent = new Intent(this, NotIgnoreListActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.ic_notification_setting:
                Intent intent1 = new Intent(this, NotIgnoreListActivity.class);
                startActivity(intent1);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    /**
     * Keeps installed apps whose package name is stored in IgnoreListStore, after skipping entries
     * without ApplicationInfo, this app itself, apps without a sourceDir and system apps that were
     * never updated. Stored names that match no installed package produce no row. Labels and icons
     * are loaded here, off the main thread.
     */
    class LoadIgnoredAppsThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Filled here and handed to the main thread, which alone changes ignoreApps.
            ArrayList<IgnoreInfo> found = new ArrayList<IgnoreInfo>();
            PackageManager pm = context.getPackageManager();
            // Get a list of all installed apps
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            ArrayList<IgnoreInfo> list = IgnoreListStore.getInstance().getIgnoreInfos(context);
            // Only package names are compared, so the stored entries are reduced to their names;
            // contains then scans this list once per installed package.
            ArrayList<String> ignoredPackages = new ArrayList<String>();
            for (IgnoreInfo info : list) {
                ignoredPackages.add(info.packageName);
            }
            // When getInstalledPackages returns null, no message is sent and the shown list keeps
            // its previous contents.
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
                    if (ignoredPackages.contains(appInfo.packageName)) {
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
                // what 0 is the case refreshHandler handles; the list in obj replaces the contents
                // of ignoreApps there.
                refreshHandler.sendMessage(msg);
            }
        }
    }
}
