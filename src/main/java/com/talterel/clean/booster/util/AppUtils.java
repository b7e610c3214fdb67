/*
 * Static helpers built on PackageManager and Intents: they open store links, query and launch
 * installed packages, read this app's version, and send the user to app details, uninstall or
 * install screens. openLinkPreferringStore uses isMarketUrl to decide whether to look for a Play
 * Store activity before falling back to a plain VIEW intent. Most launch helpers catch and print
 * exceptions, so a missing activity means nothing happens. uninstallApp and installApk do not
 * catch, so a failing startActivity reaches the caller. No state is kept between calls.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

public class AppUtils {
    /**
     * A URI counts as a store link if its host is one of the two hosts below or its scheme is this
     * one; see isMarketUrl.
     */
    private static final String MARKET_SCHEME = "market";
    private static final String MARKET_HOST = "market.android.com";
    private static final String PLAY_HOST = "play.google.com";
    public static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * Opens the URI in the Play Store app when it is a store link and that app resolves it,
     * otherwise with whatever handles a plain VIEW intent. The same Intent object is reused:
     * setClassName pins it to the matched Play Store activity before it is started.
     */
    public static void openLinkPreferringStore(Context context, String uri) {
        // Set only after startActivity has returned for a Play Store activity; it alone decides
        // whether the fallback runs.
        boolean launched = false;
        if (isMarketUrl(uri)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // These flags keep the store screen out of recents and history. NEW_TASK is what lets
            // a non-activity Context start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            try {
                // MATCH_DEFAULT_ONLY keeps only activities that accept the DEFAULT category, which
                // are the ones startActivity could pick for this intent.
                for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    final ActivityInfo activityInfo = resolveInfo.activityInfo;
                    if (activityInfo.packageName.equals(PLAY_STORE_PACKAGE)) {
                        intent.setClassName(activityInfo.packageName, activityInfo.name);
                        context.startActivity(intent);
                        launched = true;
                    }
                }
            } catch (Exception e) {
                // A failure before any launch, such as ActivityNotFoundException, leaves launched
                // false, so the plain fallback below still runs.
                e.printStackTrace();
            }
        }
        // Also reached for every non-store URI, because launched starts false.
        if (!launched) {
            // If all else fails, just open the URI normally.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                // With no handler this throws and is only logged, so the call silently does
                // nothing.
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断是否是 google play 地址
     *
     * @param uri
     * @return
     */
    public static boolean isMarketUrl(String uri) {
        if (uri == null) {
            return false;
        }
        boolean result = false;
        final Uri marketUri = Uri.parse(uri);
        final String scheme = marketUri.getScheme();
        final String host = marketUri.getHost();
        if (PLAY_HOST.equals(host) || MARKET_HOST.equals(host)) {
            result = true;
        } else if (MARKET_SCHEME.equals(scheme)) {
            result = true;
        }
        return result;
    }

    /**
     * 判断应用是否已经安装
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Relies on getPackageInfo throwing NameNotFoundException for an unknown package; that
        // leaves packageInfo null, so the result is false. Flags 0 asks for no extra details.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null;
    }

    /**
     * 获取版本名称
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        // Reads this app's own package entry; any failure is logged and gives the empty string.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取版本
     *
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        try {
            // Any failure gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 拉起应用
     *
     * @param context
     * @param packageName
     */
    public static void launchApp(Context context, String packageName) {
        // getLaunchIntentForPackage returns null for a package that is absent or has no launcher
        // activity; in that case nothing happens.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            try {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same lookup as launchApp, but the intent is returned unstarted, and it is null when there is
     * none.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * First tries a settings activity addressed by its explicit class name, passing the package
     * under two extra keys. If starting that throws, it falls back to the public
     * ACTION_APPLICATION_DETAILS_SETTINGS with a package URI. A failure of the fallback is
     * swallowed.
     */
    public static void openAppDetails(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
            intent.putExtra("pkg", packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                // Uri.fromParts builds package:<name>, the form this action expects.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
                context.startActivity(intent);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * 卸载应用
     *
     * @param context
     * @param packageName
     */
    public static void uninstallApp(Context context, String packageName) {
        // ACTION_DELETE with a package URI asks the system to confirm the uninstall. Nothing here
        // catches, so an unresolvable intent throws out of this method.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 安装应用
     *
     * @param context
     * @param apkPath
     */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        File apkFile = new File(apkPath);
        // Only an existing file given by an absolute path is offered; anything else returns
        // without starting an activity.
        if (apkFile.exists() && apkFile.isAbsolute()) {
            // This MIME type marks the data as an APK package archive for the handler that views
            // it.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * 非系统应用或已更新的系统应用返回 true，未找到应用时返回 false
     */
    public static boolean isUserOrUpdatedApp(Context ctx, String pkgName) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(pkgName, 0);
            // True when the updated-system bit is set or the system bit is clear. For example, a
            // preinstalled app that has been updated has both bits and returns true, while an
            // untouched preinstalled app has only FLAG_SYSTEM and returns false.
            if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    || (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取应用名
     *
     * @param ctx
     * @param pkgName
     * @return
     */
    public static String getAppLabel(Context ctx, String pkgName) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            // loadLabel falls back to the package name when the app declares no label. An unknown
            // package is logged and gives the empty string.
            return info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
