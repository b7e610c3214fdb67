/*
 * Acts on one APK that is already saved as a backup, whose file path is read from
 * appInfo.sourceDir. It reuses the app action layout, hides the backup row, and relabels the other
 * two rows Install and Delete. Install hands the file to the system package installer through a
 * view intent. Delete removes the file and sends a deletebackup broadcast. In both cases the
 * action runs before the dialog is dismissed.
 */
package com.talterel.clean.booster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.model.AppInfo;

import java.io.File;

public class BackupFileDialog extends Dialog {

    Context context;

    AppInfo appInfo;

    LinearLayout openLayout;

    LinearLayout uninstallLayout;

    LinearLayout backupLayout;

    TextView openText;

    TextView deleteText;

    public BackupFileDialog(Context context, AppInfo appInfo,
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
        openText=(TextView)findViewById(R.id.tv_open);
        deleteText=(TextView)findViewById(R.id.tv_delete);
        // The layout is shared with AppActionDialog, so the backup row is hidden and no listener
        // is bound to it.
        backupLayout.setVisibility(View.GONE);
        openText.setText("Install");
        deleteText.setText("Delete");
        openLayout.setOnClickListener(this.openListener);
        uninstallLayout.setOnClickListener(this.deleteListener);

    }

    private View.OnClickListener openListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            installApk(appInfo.sourceDir);
            BackupFileDialog.this.dismiss();

        }
    };

    private View.OnClickListener deleteListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            deleteBackup(appInfo.sourceDir);
            BackupFileDialog.this.dismiss();

        }
    };


    /**
     * The new-task flag lets startActivity work even when context is not an Activity. The APK MIME
     * type routes the file URI to the package installer.
     */
    private void installApk(String path){
        File file = new File(path);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private void deleteBackup(String path){
        File file = new File(path);
        // The boolean result of delete is ignored, so the broadcast below goes out whether or not
        // the file was actually removed.
        file.delete();
        // The deletebackup action string is what receivers must register for to hear about a
        // removal attempt.
        Intent intent=new Intent("deletebackup");
        context.sendBroadcast(intent);
    }
}
