/*
 * Frees memory by stopping other apps' processes and services, and reports memory figures.
 * initIgnoreList seeds the stored ignore list once; boostApps later reads that list as package
 * names. It then walks running processes and after them running services, skipping this app,
 * system apps that were never updated, and ignored packages. The two passes share a list of
 * handled pids, so a service whose process was already stopped is not handled twice. boostApps
 * returns an estimate of freed bytes and the number of processes and services it handled.
 */
package com.talterel.clean.booster.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;

import com.talterel.clean.booster.database.IgnoreListStore;
import com.talterel.clean.booster.model.IgnoreInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for phone boost operations
 *
 */
public class BoostHelper {

    /**
     * Packages added to the ignore list on first run, besides the keyboard and home launchers
     * found at run time.
     */
    private static final String[] DEFAULT_IGNORED_PACKAGES = new String[]{
            "com.facebook.katana",
            "com.google.android.apps.plus",
            "com.tencent.mm",
            "com.twitter.android"
    };

    /**
     * The body runs only while the initIgnoreList preference is false; the flag is set after the
     * store call, so a failure before that point lets the next call seed the list again.
     */
    public static void initIgnoreList(Context context) {
        boolean initialized = PrefHelper.getBooleanPref(context, "initIgnoreList");
        if (!initialized) {
            ArrayList<IgnoreInfo> ignoreInfos = new ArrayList<IgnoreInfo>();
            for (String pckgName: DEFAULT_IGNORED_PACKAGES) {
                IgnoreInfo ignoreInfo = new IgnoreInfo();
                ignoreInfo.packageName = pckgName;
                ignoreInfos.add(ignoreInfo);
            }

            String defaultInputMethod = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            // The setting holds a component name such as com.example.ime/.ImeService; the text
            // before the slash, com.example.ime, is ignored so boostApps never stops the keyboard.
            if (!TextUtils.isEmpty(defaultInputMethod) && defaultInputMethod.contains("/")) {
                String inputMethodPackage = defaultInputMethod.substring(0, defaultInputMethod.indexOf("/"));
                IgnoreInfo ignoreInfo = new IgnoreInfo();
                ignoreInfo.packageName = inputMethodPackage;
                ignoreInfos.add(ignoreInfo);
            }

            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Every activity that answers the home intent is added, so each installed launcher is
            // ignored, not only the default one; the list is not deduplicated here.
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (resolveInfo.activityInfo != null) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    IgnoreInfo ignoreInfo = new IgnoreInfo();
                    ignoreInfo.packageName = packageName;
                    ignoreInfos.add(ignoreInfo);
                }
            }

            IgnoreListStore.getInstance().addIgnoreInfos(context, ignoreInfos);

            PrefHelper.putBooleanPref(context, "initIgnoreList", true);
        }
    }

    /**
     * Reads availMem from ActivityManager, in bytes.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)context.getSystemService (Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Parses the first /proc/meminfo line, for example MemTotal: 2048000 kB, whose second
     * whitespace field times 1024 gives 2097152000 bytes; returns 0 when the file cannot be opened
     * or read.
     */
    public static long getTotalMemory() {
        long total = 0;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 4096);
            String firstLine = reader.readLine();
            String values[] = firstLine.split("\\s+");
            total = Long.parseLong(values[1]) * 1024;
            reader.close();
            fileReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Returns {estimated freed bytes, handled count}; the count grows once per process or service
     * stopped, so two processes of one package count as two.
     */
    public static long[] boostApps(Context context, boolean manualBoost) {
        long freedMem = 0, appsCount = 0;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // Asks for at most 100 running services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);

        // Names are copied into a plain list so each later check is a contains on the package
        // name.
        ArrayList<IgnoreInfo> ignoreInfos = IgnoreListStore.getInstance().getIgnoreInfos(context);
        ArrayList<String> ignorePackages = new ArrayList<String>();
        for (IgnoreInfo ignoreInfo: ignoreInfos) {
            ignorePackages.add(ignoreInfo.packageName);
        }

        // Pids handled in the process pass are checked again in the service pass to skip services
        // that live in an already stopped process.
        ArrayList<Integer> killedPids = new ArrayList<Integer>();
        ArrayList<String> killedPackages = new ArrayList<String>();

        if(processes != null) {
            for(int i = 0; i < processes.size(); i++) {
                ActivityManager.RunningAppProcessInfo process = processes.get(i);

                if (process.pkgList == null || process.pkgList.length == 0)
                    continue;

                // The first package in pkgList stands for the whole process; processes with no
                // packages and this app's own process are skipped.
                String appPckg = process.pkgList[0];
                if(appPckg.equals(context.getPackageName()))
                    continue;
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(appPckg, 0);
                    // Only user apps and updated system apps are stopped
                    boolean canStop = ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                            || ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
                    if (!canStop)
                        continue;

                    if (ignorePackages.contains(appPckg))
                        continue;

                } catch (final PackageManager.NameNotFoundException e) {
                    // On NameNotFoundException ai stays null, so the process is left alone below.
                    e.printStackTrace();
                }

                if(ai != null) {
                    int pssMem = getProcessPss(am, process.pid);
                    // Total PSS comes in kilobytes; multiplying by 1000 gives an approximate byte
                    // count, e.g. 25600 kB adds 25600000.
                    freedMem += pssMem * 1000;

                    if (!killedPids.contains(process.pid))
                        killedPids.add(process.pid);

                    if (!killedPackages.contains(appPckg))
                        killedPackages.add(appPckg);

                    android.os.Process.killProcess(process.pid);

                    // Exceptions from these package-level calls are caught, so one failing package
                    // does not end the loop.
                    try {
                        if (!TextUtils.isEmpty(appPckg)) {
                            am.killBackgroundProcesses(appPckg);
                            am.restartPackage(appPckg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    appsCount++;
                }
            }
        }

        if (services != null) {
            for(int i = 0; i < services.size(); i++) {
                ActivityManager.RunningServiceInfo service = services.get(i);

                if (service.service == null)
                    continue;
                String appPckg = service.service.getPackageName();
                if (TextUtils.isEmpty(appPckg) || appPckg.equals(context.getPackageName()))
                    continue;

                // killedPids is also updated inside this loop, so a second service sharing a pid
                // is skipped as well.
                boolean processAlreadyStopped = killedPids.contains(service.pid);
                if (processAlreadyStopped)
                    continue;

                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(appPckg, 0);
                    // Only user apps and updated system apps are stopped
                    boolean canStop = ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                            || ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
                    if (!canStop)
                        continue;

                    if (ignorePackages.contains(appPckg))
                        continue;

                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if(ai != null) {
                    if (!killedPids.contains(service.pid))
                        killedPids.add(service.pid);

                    if (!killedPackages.contains(appPckg))
                        killedPackages.add(appPckg);

                    // PSS is read before killProcess, while the pid still exists.
                    int pssMem = getProcessPss(am, service.pid);
                    freedMem += pssMem * 1000;

                    android.os.Process.killProcess(service.pid);

                    try {
                        if (!TextUtils.isEmpty(appPckg)) {
                            am.killBackgroundProcesses(appPckg);
                            am.restartPackage(appPckg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        ServiceInfo serviceInfo = pm.getServiceInfo(service.service, 0);
                        if (serviceInfo != null) {
                            // The explicit stop is tried only for exported services that require
                            // no permission, the ones another app's stopService can address; a
                            // NameNotFoundException just skips the stop, and the service still
                            // counts.
                            if (serviceInfo.permission == null && serviceInfo.exported) {
                                Intent svcIntent = new Intent();
                                svcIntent.setComponent(service.service);
                                context.stopService(svcIntent);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    appsCount++;
                }
            }
        }

        // Only automatic boosts record their time; manual ones leave last_phone_boost_time
        // unchanged.
        if (!manualBoost) {
            PrefHelper.putLongPref(context, "last_phone_boost_time", System.currentTimeMillis());
        }

        return new long[]{freedMem, appsCount};
    }

    /**
     * Queries a single pid and returns its total PSS in kilobytes, or 0 when no ActivityManager or
     * no memory info is given.
     */
    public static int getProcessPss(ActivityManager activityManager, int processId) {
        int result = 0;
        if (activityManager != null) {
            Debug.MemoryInfo[] pmemory = activityManager.getProcessMemoryInfo(new int[]{processId});
            if (pmemory != null) {
                result = pmemory[0].getTotalPss();
            }
        }
        return result;
    }
}
