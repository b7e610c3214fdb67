/*
 * Started service that, when it is created, uses saved timestamps, a user-present counter and the
 * reminder settings to decide whether to measure memory use or junk files. It posts a reminder
 * notification when the measured total crosses a threshold. onCreate picks a branch. The boost
 * branch runs scanRunningApps on a worker thread, while checkJunkNotify runs the cache, residual,
 * custom, thumbnail and running-app scans, in that order, on its own worker thread. All scans add
 * into the shared totalSize field, and all but scanRunningApps also add to itemCount, so each
 * threshold is compared against the sum of every scan run before it. The branches end by calling
 * stopSelf, so the service lives only for one check.
 */
package com.talterel.clean.booster.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Debug;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lib.clean.CleanManager;
import com.lib.clean.model.CleanEntry;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.JunkCleanActivity;
import com.talterel.clean.booster.activity.PhoneBoostActivity;
import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.database.IgnoreListStore;
import com.talterel.clean.booster.util.AnalyticsEvents;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.FileCleaner;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.SpanUtil;
import com.talterel.clean.booster.util.StorageUtils;
import com.talterel.clean.booster.model.IgnoreInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class PhoneBoostService extends Service {

    /**
     * Running byte total that the scans add to. It starts at zero for each service instance and
     * nothing in this class lowers it, so it is the figure every threshold and both notifications
     * use.
     */
    private long totalSize;
    /**
     * Count of junk items from the file and cache scans: one per sized package or existing path,
     * or the number of matched or contained files. scanRunningApps leaves it untouched.
     */
    private int itemCount;
    /**
     * PIDs whose memory has already been added. scanRunningApps checks this list so that a service
     * in a process already counted from the process list is not counted twice.
     */
    private ArrayList<Integer> pids = new ArrayList<>();
    /**
     * Distinct package names of the running apps that were counted, kept in the order they were
     * first seen.
     */
    private ArrayList<String> runningPackages = new ArrayList<>();
    /**
     * Fixed notification ids, so a later boost or junk reminder replaces the earlier one of the
     * same kind instead of stacking.
     */
    private static final int BOOST_NOTIFY_ID = 10001;
    private static final int JUNK_NOTIFY_ID = 10002;

    public PhoneBoostService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so any bind attempt gets an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the analytics session opened in onCreate. Any exception is printed and swallowed
        // so that teardown continues.
        try {
            MobclickAgent.onPause(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The analytics call is wrapped so that a failing SDK cannot stop the reminder check that
        // follows.
        try {
            MobclickAgent.onResume(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsEvents.logEventWithAttribute(AnalyticsEvents.eventResume,
                AnalyticsEvents.classKey, getClass().getSimpleName());

        // In this class USER_PRESENT_COUNT is only read and reset to zero. A value of 10 or more
        // lets a boost check run even inside the two-hour quiet period.
        int userPresentCount = PrefHelper.getIntPref(this, "USER_PRESENT_COUNT");
        long lastShowBoostNotifyTime = PrefHelper.getLongPref(this, "last_show_boost_notification");
        // 7,200,000 ms is two hours since the last boost notification. Past that, a boost scan is
        // tried first, and a boost scan that runs replaces the junk check for this start, even
        // when it ends without a notification.
        if (System.currentTimeMillis() - lastShowBoostNotifyTime >= 7200000) {
            // A boost scan needs the setting turned on and at least 300,000 ms (five minutes)
            // since the last boost scan. Otherwise the junk check is tried.
            if (GlobalSettings.isBoostRemind(this) &&
                    System.currentTimeMillis() - PrefHelper.getLongPref(this, "last_boost_scan_time") >= 300000) {
                // The scan queries ActivityManager and the ignore-list store, so it runs on a
                // worker thread rather than on the thread that calls onCreate.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The scan time is stored before scanning, so another start within five
                        // minutes skips the scan even while this one is still running.
                        PrefHelper.putLongPref(PhoneBoostService.this, "last_boost_scan_time", System.currentTimeMillis());
                        scanRunningApps();
                        DebugLog.logDebug("totalMemory", totalSize);
                        // 250 * 1024 * 1024 is 262,144,000 bytes. Example: three counted apps with
                        // PSS of 100,000, 90,000 and 80,000 KB add 270,000,000, which passes.
                        if (totalSize >= 250 * 1024 * 1024) {
                            try {
                                // Waits five seconds after the check passes before posting. An
                                // interruption is only printed, and the notification still goes
                                // out.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            showBoostNotify();
                            // Posting resets the present counter and stamps the notification time.
                            // This opens a new two-hour window, and ten more counts are needed
                            // before a check inside that window.
                            PrefHelper.putIntPref(PhoneBoostService.this, "USER_PRESENT_COUNT", 0);
                            PrefHelper.putLongPref(PhoneBoostService.this, "last_show_boost_notification", System.currentTimeMillis());
                        }
                        // Stops the service once the worker finishes, whether or not a
                        // notification was posted.
                        PhoneBoostService.this.stopSelf();
                    }
                }).start();
            } else if (GlobalSettings.isJunkFileRemind(this)) {
                checkJunkNotify();
            }else {
                PhoneBoostService.this.stopSelf();
            }
        } else {
            // Inside the two-hour window a boost check needs at least 10 counted presents and only
            // a two-minute (120,000 ms) scan gap. Example: last notification 90 minutes ago, count
            // 12, last scan 3 minutes ago, so this branch scans.
            if (userPresentCount >= 10) {
                if (GlobalSettings.isBoostRemind(this) &&
                        System.currentTimeMillis() - PrefHelper.getLongPref(this, "last_boost_scan_time") >=
                                2 * 60 * 1000) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PrefHelper.putLongPref(PhoneBoostService.this, "last_boost_scan_time", System.currentTimeMillis());
                            try {
                                // Here the ten-second wait comes before the scan, and the
                                // threshold below is higher: 300 * 1024 * 1024 is 314,572,800
                                // bytes.
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            scanRunningApps();
                            DebugLog.logDebug("totalMemory", totalSize);
                            if (totalSize >= 300 * 1024 * 1024) {
                                showBoostNotify();
                                PrefHelper.putIntPref(PhoneBoostService.this, "USER_PRESENT_COUNT", 0);
                                PrefHelper.putLongPref(PhoneBoostService.this, "last_show_boost_notification", System.currentTimeMillis());
                            }
                            PhoneBoostService.this.stopSelf();
                        }
                    }).start();
                } else if (GlobalSettings.isJunkFileRemind(this)) {
                    checkJunkNotify();
                }else {
                    PhoneBoostService.this.stopSelf();
                }
            } else {
                // With fewer than 10 presents inside the window, only the junk check can run.
                if (GlobalSettings.isJunkFileRemind(this)) {
                    checkJunkNotify();
                }else {
                    PhoneBoostService.this.stopSelf();
                }
            }
        }
    }

    /**
     * Runs the junk scan only when at least three hours have passed since the last junk
     * notification and five minutes since the last junk scan. Otherwise it stops the service at
     * once.
     */
    private void checkJunkNotify() {
        long lastShowJunkNotifyTime = PrefHelper.getLongPref(this, "last_show_junk_notification");
        // A zero timestamp means no junk notification time was ever stored. It is seeded to two
        // hours ago. Example: a first call at time T stores T minus 2 h; the elapsed 2 h is under
        // 3 h, so the earliest junk scan is at T plus 1 h.
        if (lastShowJunkNotifyTime == 0) {
            PrefHelper.putLongPref(this, "last_show_junk_notification", System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        }
        if (System.currentTimeMillis() - PrefHelper.getLongPref(this, "last_show_junk_notification") >= 3 * 60 * 60 * 1000) {
            if (System.currentTimeMillis() - PrefHelper.getLongPref(this, "last_junk_scan_time") >= 300000) {
                // Unlike the boost branch, the junk scan time is stamped on the calling thread
                // before the worker starts.
                PrefHelper.putLongPref(PhoneBoostService.this, "last_junk_scan_time", System.currentTimeMillis());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The scans run one after another on this worker and all add to the same
                        // totalSize. The 200 MB check therefore sees caches, leftover folders,
                        // custom paths, thumbnails and running-app memory together.
                        scanAppCache();
                        scanResidualJunk();
                        scanCustomJunk();
                        scanThumbnails();
                        scanRunningApps();
                        // 200 * 1024 * 1024 is 209,715,200 bytes. Example: 120 MB of caches plus
                        // 95 MB of app memory passes.
                        if (totalSize >= 200 * 1024 * 1024) {
                            showJunkNotify();
                            PrefHelper.putLongPref(PhoneBoostService.this, "last_show_junk_notification", System.currentTimeMillis());

                        }
                        PhoneBoostService.this.stopSelf();
                    }
                }).start();
            }else {
                PhoneBoostService.this.stopSelf();
            }
        } else {
            PhoneBoostService.this.stopSelf();
        }

    }

    /**
     * Sums the cache sizes of installed user apps and updated system apps other than this one. It
     * then adds the files that CleanManager's cache-path map lists for each such package, on the
     * primary root and, if present, the secondary root.
     */
    private void scanAppCache() {
        String sdcardPath = StorageUtils.getExternalStoragePath();
        String extSdcardPath = StorageUtils.getSecondaryStoragePath(this);
        // Secondary storage is scanned only when a non-empty path was returned for it.
        boolean hasExtSdcard = !TextUtils.isEmpty(extSdcardPath);
        PackageManager pm = getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        int size = packageInfos.size();
        final boolean[] isGettingSize = {false};
        if (packageInfos.size() > 0) {
            size = packageInfos.size();
            ConcurrentHashMap<String, ArrayList<CleanEntry>> map = new ConcurrentHashMap<>();
            // The cache-path map is copied into a local map, and the lookups below read this copy
            // by package name.
            map.putAll(CleanApplication.getInstance().getCleanManager().getCachePaths());
            for (int i = 0; i < size; i++) {
                PackageInfo packageInfo = packageInfos.get(i);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    if (appInfo != null && !appInfo.packageName.equals(getPackageName())) {
                        if (appInfo.sourceDir != null) {
                            /* 用户应用或已更新的系统应用 */
                            boolean isUserOrUpdatedApp = false;
                            // False only for preinstalled system apps that were never updated;
                            // only the true case is sized and scanned.
                            if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                                isUserOrUpdatedApp = true;
                            } else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            } else {
                                isUserOrUpdatedApp = true;
                            }
                            if (isUserOrUpdatedApp) {
                                String packageName = appInfo.packageName;
                                // isGettingSize is a one-element array so that the anonymous
                                // observer can clear it. It is set before each request and cleared
                                // by the callback or by the catch block.
                                isGettingSize[0] = true;
                                try {
                                    final CountDownLatch latch = new CountDownLatch(1);
                                    // getPackageSizeInfo is not part of the public PackageManager
                                    // API, so it is looked up and invoked by reflection with a
                                    // package name and an observer. Any reflection or invocation
                                    // failure falls into the catch, and the package is then only
                                    // matched against its cache paths.
                                    Method method = pm.getClass().getMethod("getPackageSizeInfo",
                                            new Class[]{String.class, IPackageStatsObserver.class});
                                    method.invoke(pm, new Object[]{packageName, new IPackageStatsObserver.Stub() {
                                        @Override
                                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                                            // Only cacheSize plus externalCacheSize is added, and
                                            // the package counts as one item. A null stats object
                                            // adds nothing but still releases the latch.
                                            if (pStats != null) {
                                                itemCount += 1;
                                                totalSize = totalSize +
                                                        (pStats.cacheSize + pStats.externalCacheSize);
                                            }
                                            latch.countDown();
                                            isGettingSize[0] = false;
                                        }
                                    }});
                                    // Blocks this worker until the callback counts down. Each
                                    // package's sizes are therefore added before the next request,
                                    // and the callback's writes are visible here.
                                    latch.await();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    isGettingSize[0] = false;
                                }

                                // The callback counts down the latch before it clears the flag, so
                                // the flag can still be true for a moment after await returns.
                                // This loop polls in 10 ms steps until it is cleared.
                                while (isGettingSize[0]) {
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Cache-path entries for this package. A null or empty list means
                                // there is nothing more to add.
                                ArrayList<CleanEntry> list = map.get(appInfo.packageName);
                                if (list != null && list.size() > 0) {
                                    for (int j = 0; j < list.size(); j++) {
                                        CleanEntry cleanEntry = list.get(j);
                                        // Paths containing <<< are passed to
                                        // CleanManager.findMatchingFiles as patterns, and each
                                        // matched file counts as an item. Other paths are single
                                        // files or folders relative to each storage root, and each
                                        // counts as one item.
                                        if (cleanEntry.path.contains("<<<")) {
                                            ArrayList<String> sdcardList = CleanManager.findMatchingFiles(sdcardPath, cleanEntry.path);
                                            if (sdcardList.size() > 0) {
                                                // Only positive sums are added. Example: three
                                                // matched files totalling 4 MB add 3 to itemCount
                                                // and 4,194,304 to totalSize.
                                                long size1 = FileCleaner.sumFileSizes(sdcardList);
                                                if (size1 > 0) {
                                                    itemCount += sdcardList.size();
                                                    totalSize += size1;
                                                }
                                            }

                                            if (hasExtSdcard) {
                                                ArrayList<String> extSdcardList = CleanManager.findMatchingFiles(extSdcardPath, cleanEntry.path);
                                                if (extSdcardList.size() > 0) {
                                                    long size2 = FileCleaner.sumFileSizes(extSdcardList);
                                                    if (size2 > 0) {
                                                        itemCount += extSdcardList.size();
                                                        totalSize += size2;
                                                    }
                                                }
                                            }
                                        } else {
                                            // A plain entry is checked on each root separately, so
                                            // a relative path that exists on both roots adds two
                                            // items.
                                            if (new File(sdcardPath, cleanEntry.path).exists()) {
                                                long size3 = FileCleaner.getFileSize(new File(sdcardPath, cleanEntry.path));
                                                if (size3 > 0) {
                                                    itemCount += 1;
                                                    totalSize += size3;
                                                }
                                            }

                                            if (hasExtSdcard && new File(extSdcardPath, cleanEntry.path).exists()) {
                                                long size4 = FileCleaner.getFileSize(new File(extSdcardPath, cleanEntry.path));
                                                if (size4 > 0) {
                                                    itemCount += 1;
                                                    totalSize += size4;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts leftover folders: entries in CleanManager's app map whose path belongs to no
     * installed package and exists on a storage root.
     */
    private void scanResidualJunk() {
        String sdcardPath = StorageUtils.getExternalStoragePath();
        String extSdcardPath = StorageUtils.getSecondaryStoragePath(this);
        boolean hasExtSdcard = !TextUtils.isEmpty(extSdcardPath);
        PackageManager pm = getPackageManager();
        ConcurrentHashMap<String, ArrayList<CleanEntry>> map = new ConcurrentHashMap<String, ArrayList<CleanEntry>>();
        map.putAll(CleanApplication.getInstance().getCleanManager().getAppMap());
        ArrayList<String> installedPathList = new ArrayList<String>();
        ArrayList<String> junkPathList = new ArrayList<String>();
        // The cast only changes the static type to Set<String>. The call still reaches the map's
        // own keySet, a live view over the local copy.
        Set<String> junkKeySet = ((AbstractMap<String, ArrayList<CleanEntry>>) map).keySet();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        // Collects every path claimed by an installed package. A path listed under both an
        // installed and an uninstalled package is therefore never treated as residual.
        for (PackageInfo packageInfo : packageInfos) {
            ArrayList<CleanEntry> cleanEntryList = map.get(packageInfo.packageName);
            if (null != cleanEntryList) {
                for (CleanEntry entry : cleanEntryList) {
                    installedPathList.add(entry.path);
                }
            }
        }
        int keyIndex = 0;

        // Keys of installed packages are visited too, but all their paths are in
        // installedPathList, so they are skipped.
        for (String key : junkKeySet) {
            keyIndex++;
            ArrayList<CleanEntry> items = map.get(key);

            for (int i = 0; i < items.size(); ++i) {
                CleanEntry entry = items.get(i);
                if (!installedPathList.contains(entry.path)) {
                    if (new File(sdcardPath, entry.path).exists()) {
                        String parentPath1 = new File(sdcardPath, entry.path).getAbsolutePath();
                        // junkPathList holds the absolute paths already counted, so a path listed
                        // under several uninstalled packages is sized only once. The contains
                        // check is a linear search over that list.
                        if (!junkPathList.contains(parentPath1)) {
                            long size = FileCleaner.getFileSize(new File(sdcardPath, entry.path));
                            // Zero-size results are neither recorded nor counted, so the same
                            // empty path met again under another key is sized again.
                            if (size > 0) {
                                junkPathList.add(parentPath1);
                                itemCount += 1;
                                totalSize += size;
                            }
                        }
                    }

                    if (hasExtSdcard && new File(extSdcardPath, entry.path).exists()) {
                        String parentPath2 = new File(extSdcardPath, entry.path).getAbsolutePath();
                        if (!junkPathList.contains(parentPath2)) {
                            long size = FileCleaner.getFileSize(new File(extSdcardPath, entry.path));
                            if (size > 0) {
                                junkPathList.add(parentPath2);
                                itemCount += 1;
                                totalSize += size;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Adds the sizes of CleanManager's custom paths, checked relative to each storage root. Each
     * existing non-empty path counts as one item, with no de-duplication against the other scans.
     */
    private void scanCustomJunk() {
        String sdcardPath = StorageUtils.getExternalStoragePath();
        String extSdcardPath = StorageUtils.getSecondaryStoragePath(this);
        boolean hasExtSdcard = !TextUtils.isEmpty(extSdcardPath);
        ArrayList<CleanEntry> customList = CleanApplication.getInstance().getCleanManager().getCustomPaths();
        for (int i = 0; i < customList.size(); i++) {
            CleanEntry cleanEntry = customList.get(i);
            if (new File(sdcardPath, cleanEntry.path).exists()) {
                String path = new File(sdcardPath, cleanEntry.path).getAbsolutePath();
                long size = FileCleaner.getFileSize(new File(path));
                if (size > 0) {
                    itemCount += 1;
                    totalSize += size;
                }
            }
            if (hasExtSdcard && new File(extSdcardPath, cleanEntry.path).exists()) {
                String path = new File(extSdcardPath, cleanEntry.path).getAbsolutePath();
                long size = FileCleaner.getFileSize(new File(path));
                if (size > 0) {
                    itemCount += 1;
                    totalSize += size;
                }
            }
        }
    }

    /**
     * Measures the DCIM/.thumbnails folder on each storage root. Here itemCount grows by the
     * number of files inside rather than by one.
     */
    private void scanThumbnails() {
        String sdcardPath = StorageUtils.getExternalStoragePath();
        String extSdcardPath = StorageUtils.getSecondaryStoragePath(this);
        boolean hasExtSdcard = !TextUtils.isEmpty(extSdcardPath);
        // File(parent, child) places the child, even with its leading slash, under the storage
        // root rather than treating it as an absolute path.
        File thumbnails = new File(sdcardPath, "/DCIM/.thumbnails/");
        if (thumbnails.exists()) {
            long size = FileCleaner.getFileSize(thumbnails);
            if (size > 0) {
                itemCount += FileCleaner.getFileCount(thumbnails);
                totalSize += size;
            }
        }
        if (hasExtSdcard) {
            thumbnails = new File(extSdcardPath, "/DCIM/.thumbnails/");
            if (thumbnails.exists()) {
                long size = FileCleaner.getFileSize(thumbnails);
                if (size > 0) {
                    itemCount += FileCleaner.getFileCount(thumbnails);
                    totalSize += size;
                }
            }
        }
    }

    /**
     * 运行中的应用
     */
    private void scanRunningApps() {
        //获取运行中的进程
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Adds the memory of running apps that are not plain system apps and not on the ignore
        // list. It reads the process list first, then the running services whose PID was not
        // already counted.
        PackageManager pm = getPackageManager();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // getRunningServices caps the returned list at 100 entries.
        List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(100);

        // Ignore-list package names are copied into a plain list for the contains checks below.
        ArrayList<IgnoreInfo> ignoreList = IgnoreListStore.getInstance().getIgnoreInfos(this);
        ArrayList<String> ignorePackageList = new ArrayList<>();
        for (IgnoreInfo info : ignoreList) {
            ignorePackageList.add(info.packageName);
        }

        if (appProcesses != null) {
            for (int i = 0; i < appProcesses.size(); i++) {
                ActivityManager.RunningAppProcessInfo appProcess = appProcesses.get(i);
                // Processes without a package list are skipped. Only the first package in pkgList
                // is used to classify the process.
                if (appProcess.pkgList == null || appProcess.pkgList.length == 0) {
                    continue;
                }

                String packageName = appProcess.pkgList[0];
                if (packageName.equals(getPackageName())) {
                    continue;
                }
                ApplicationInfo appInfo = null;
                try {
                    appInfo = pm.getApplicationInfo(packageName, 0);
                    // Updated system apps and non-system apps go on to the ignore check. Other
                    // system apps are skipped.
                    if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ||
                            (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        //非系统应用
                        if (ignorePackageList.contains(packageName)) {
                            continue;
                        }
                    } else {
                        continue;
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // An unknown package leaves appInfo null, so the process below is skipped
                    // without being counted.
                    e.printStackTrace();
                }

                if (appInfo != null) {
                    // PIDs and package names are each recorded once, in the order found.
                    if (!pids.contains(appProcess.pid)) {
                        pids.add(appProcess.pid);
                    }
                    if(!runningPackages.contains(packageName)) {
                        runningPackages.add(packageName);
                    }
                    int memory = getProcessPss(am, appProcess.pid);
                    // getTotalPss reports kilobytes, and the value is multiplied by 1000. Example:
                    // a PSS of 50,000 KB adds 50,000,000 to totalSize.
                    totalSize += memory * 1000;
                }
            }
        }

        if (serviceInfos != null) {
            for (int i = 0; i < serviceInfos.size(); i++) {
                ActivityManager.RunningServiceInfo serviceInfo = serviceInfos.get(i);
                if (serviceInfo.service != null) {
                    String packageName = serviceInfo.service.getPackageName();
                    // A service is skipped if its package name is empty, its process name ends
                    // with :nk_v1, it belongs to this app, or its PID was already counted from the
                    // process list or from an earlier service.
                    if (!TextUtils.isEmpty(packageName) &&!(serviceInfo.process != null && serviceInfo.process.endsWith(":nk_v1"))
                            && !packageName.equals(getPackageName()) && !pids.contains(serviceInfo.pid)) {
                        ApplicationInfo appInfo = null;
                        try {
                            appInfo = pm.getApplicationInfo(packageName, 0);
                            if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ||
                                    (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                //非系统应用
                                if (ignorePackageList.contains(packageName)) {
                                    continue;
                                }
                            } else {
                                continue;
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        if (appInfo != null) {
                            if (!pids.contains(serviceInfo.pid)) {
                                pids.add(serviceInfo.pid);
                            }
                            if(!runningPackages.contains(packageName)) {
                                runningPackages.add(packageName);
                            }
                            int memory = getProcessPss(am, serviceInfo.pid);
                            totalSize += memory * 1000;
                        }
                    }
                }
            }
        }
    }

    private int getProcessPss(ActivityManager am, int pid) {
            // Asks ActivityManager about a single PID and returns that process's total PSS in
            // kilobytes. The returned array holds one entry per requested PID.
            Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(new int[]{pid});
            int pss = memoryInfos[0].getTotalPss();
            return pss;
    }

    /**
     * Builds the boost notification from the current totalSize. Tapping it opens
     * PhoneBoostActivity with from_notify set.
     */
    private void showBoostNotify() {
        DebugLog.logDebug(PhoneBoostService.class.getSimpleName(), "showBoostNotify");
        Intent i = new Intent(this, PhoneBoostActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
        // which has no task of its own.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("from_notify", true);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notify_memory);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.ic_notify_shortcut_boost)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContent(remoteViews);

        // The formatted size is inserted into the title string and then highlighted in red within
        // that string.
        String usedStrs = getResources().getString(R.string.memory_overusing_title,
                FileSizeUtils.formatSizeShort(totalSize));
        SpannableString usedString = SpanUtil.highlight(getResources().getColor(R.color.red),
                usedStrs, FileSizeUtils.formatSizeShort(totalSize));
        remoteViews.setInt(R.id.notify_bg, "setBackgroundResource", R.color.white);
        remoteViews.setTextViewText(R.id.tv_title, usedString);
        remoteViews.setTextViewText(R.id.tv_content,
                getResources().getString(R.string.memory_overusing_content));
        // At 500 MB (524,288,000 bytes) or more, the second icon and the red button background are
        // used. Below that, the first icon and the green button are used.
        if (totalSize >= 500 * 1024 * 1024) {
            remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_notify_boost_2);
            remoteViews.setInt(R.id.tv_button, "setBackgroundResource",
                    R.drawable.shape_red_corner_normal);
        } else {
            remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_notify_boost_1);
            remoteViews.setInt(R.id.tv_button, "setBackgroundResource",
                    R.drawable.btn_green_corner);
        }


        Notification n = mBuilder.build();
        // The plain assignment replaces every flag the builder set with FLAG_AUTO_CANCEL alone.
        n.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(BOOST_NOTIFY_ID, n);
        AnalyticsEvents.logEvent(AnalyticsEvents.eventNotifyBoost);
    }

    /**
     * Builds the junk notification from totalSize and opens JunkCleanActivity with from_notify
     * set. It uses request code 0 like the boost notification, but its intent targets a different
     * activity, so the two pending intents stay distinct.
     */
    private void showJunkNotify() {
        DebugLog.logDebug(PhoneBoostService.class.getSimpleName(), "showJunkNotify");
        Intent i = new Intent(this, JunkCleanActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("from_notify", true);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notify_clean);

        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.ic_notify_shortcut_clean)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContent(remoteViews);


        String usedStrs = "";
        remoteViews.setInt(R.id.notify_bg, "setBackgroundResource", R.color.white);
        // 1024 * 1024 * 1024 is 1,073,741,824 bytes. At or above it, the first title, the first
        // icon and the red button are used, and tv_content keeps the layout's own text. Below it,
        // a second title and content string, the second icon and the green button are used.
        if (totalSize >= 1024 * 1024 * 1024) {
            usedStrs = getResources().getString(R.string.junk_file_title,
                    FileSizeUtils.formatSizeShort(totalSize));
            SpannableString usedString = SpanUtil.highlight(getResources().getColor(R.color.red),
                    usedStrs, FileSizeUtils.formatSizeShort(totalSize));
            remoteViews.setTextViewText(R.id.tv_title, usedString);
            remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_notify_clean_1);
            remoteViews.setInt(R.id.tv_button, "setBackgroundResource",
                    R.drawable.shape_red_corner_normal);
        } else {
            usedStrs = getResources().getString(R.string.junk_file_title_2,
                    FileSizeUtils.formatSizeShort(totalSize));
            SpannableString usedString = SpanUtil.highlight(getResources().getColor(R.color.red),
                    usedStrs, FileSizeUtils.formatSizeShort(totalSize));
            remoteViews.setTextViewText(R.id.tv_title, usedString);
            remoteViews.setTextViewText(R.id.tv_content,
                    getResources().getString(R.string.junk_file_content_2));
            remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.ic_notify_clean_2);
            remoteViews.setInt(R.id.tv_button, "setBackgroundResource",
                    R.drawable.btn_green_corner);
        }

        // Flags are handled as in the boost notification, and the notification is posted under the
        // junk id before its analytics event is logged.
        Notification n = mBuilder.build();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(JUNK_NOTIFY_ID, n);
        AnalyticsEvents.logEvent(AnalyticsEvents.eventNotifyClean);
    }
}
