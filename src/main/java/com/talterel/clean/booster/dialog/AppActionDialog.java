/*
 * Lets the user act on one installed app from a themed dialog: open it, uninstall it, or copy its
 * APK to external storage. onCreate inflates the layout and binds each of the three rows to a
 * listener. Every listener dismisses the dialog first and then acts, passing appInfo.label as the
 * package name. Launching and uninstalling are handed to AppUtils, while the backup runs here:
 * getSourceDir asks the PackageManager for the APK path, and backupApp copies the file and reports
 * the result in a toast showing appInfo.versionName.
 */
package com.talterel.clean.booster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.model.AppInfo;
import com.talterel.clean.booster.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppActionDialog extends Dialog {

    Context context;

    /**
     * The constructor always replaces this default instance, so the listeners read whatever
     * AppInfo the caller passed.
     */
    AppInfo appInfo = new AppInfo();

    LinearLayout openLayout;

    LinearLayout uninstallLayout;

    LinearLayout backupLayout;

    /**
     * The theme id goes straight to Dialog. The context is kept because the listeners need it for
     * launching, uninstalling, PackageManager lookups and toasts.
     */
    public AppActionDialog(Context context, AppInfo appInfo,
            int theme) {
        super(context, theme);
        this.context=context;
        this.appInfo = appInfo;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_manager_lm_dialog);
        openLayout=(LinearLayout)findViewById(R.id.ll_open);
        uninstallLayout=(LinearLayout)findViewById(R.id.ll_uninstall);
        backupLayout=(LinearLayout)findViewById(R.id.ll_backup);
        // Field initializers run during construction, so the listener fields are already non-null
        // when they are bound here.
        openLayout.setOnClickListener(this.openListener);
        uninstallLayout.setOnClickListener(this.uninstallListener);
        backupLayout.setOnClickListener(this.backupListener);
    }

    private View.OnClickListener openListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppActionDialog.this.dismiss();
            AppUtils.launchApp(context, appInfo.label);
        }
    };

    private View.OnClickListener uninstallListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppActionDialog.this.dismiss();
            AppUtils.uninstallApp(context, appInfo.label);

        }
    };


    private View.OnClickListener backupListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppActionDialog.this.dismiss();
            try {
                // The copy runs synchronously inside the click handler. Only an IOException
                // reaches the catch below, because backupApp prints and swallows any other
                // exception.
                backupApp(appInfo.label);
            } catch (IOException e) {
                // A failed copy is printed and told to the user.
                e.printStackTrace();
                Toast.makeText(context, appInfo.versionName+" backup failed", Toast.LENGTH_SHORT).show();
            }

        }
    };

    // Copies the installed APK of the package to BackupApp/<package>.apk on the external storage
    private void backupApp(String packageName) throws IOException{
        File oldFile = new File(getSourceDir(context,packageName));
        File newFile = new File(Environment.getExternalStorageDirectory(), "BackupApp/" + packageName + ".apk");
        // backupDir is the parent of newFile, so it is created first so that FileOutputStream can
        // open the target path. An existing backup with the same name is overwritten.
        File backupDir = new File(Environment.getExternalStorageDirectory(), "BackupApp/");

        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        int byteread = 0;

        // Both streams are closed on every path, a failed read or write included.
        try (InputStream inStream = new FileInputStream(oldFile);
             FileOutputStream fs = new FileOutputStream(newFile)) {

            byte[] buffer = new byte[1024];

            // read returns how many bytes it filled, up to 1024, or -1 at the end of the stream,
            // and only that many are written. For example, a 2500-byte APK goes out as 1024, 1024
            // and 452 bytes.
            while ((byteread = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close();
            fs.flush();
            fs.close();
            Toast.makeText(context, appInfo.versionName+" backups successful", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // Rethrown so that backupListener shows the failure toast. Any other exception is only
            // printed, and no toast appears.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Static lookup of an installed APK's path. An unknown package gives the empty string and a
     * null sourceDir gives the text NULL; backupApp passes either one straight to new File.
     */
    public static String getSourceDir(Context context, String packageName) {
        String dir = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            dir = pInfo.applicationInfo.sourceDir;
            if (dir == null) {
                dir = "NULL";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return dir;
    }
}
