/*
 * Scans external storage, and a secondary storage path when one exists, for large files, then
 * lists them with their total size and lets the user delete the checked ones. onCreate shows the
 * scanning view, starts the scan animation, registers two receivers, creates fileFinder and then
 * starts ScanLargeFilesThread, which posts what 1 or 2 to updateHandler to show results or the
 * empty view. A "com.refresh.deletesize" broadcast relabels the delete button from the adapter's
 * checked states. The delete click removes checked files and keeps the rest in unselectedFiles,
 * which a "com.refresh.adpter" broadcast turns into the new list.
 */
package com.talterel.clean.booster.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.adapter.FileListAdapter;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.dialog.FileDeleteDialog;
import com.talterel.clean.booster.model.FileEntry;
import com.talterel.clean.booster.util.FileCleaner;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.StorageUtils;
import com.talterel.clean.booster.util.ToastUtils;
import com.talterel.clean.booster.util.ToolbarHelper;

import java.io.File;
import java.util.ArrayList;

public class LargeFilesActivity extends BaseActivity implements
        View.OnClickListener {

    LinearLayout scanLayout;
    ImageView scanLine;
    ImageView scanIcon;
    RelativeLayout resultLayout;
    LinearLayout emptyLayout;
    TextView sizeText;
    TextView sizeUnitText;
    TextView fileCountText;
    ListView fileList;
    /**
     * Files shown in the list. Position i here matches position i in the adapter's checked states,
     * which the delete click and deleteSizeReceiver rely on. The scan thread replaces this object,
     * and refreshReceiver refills it.
     */
    ArrayList<FileEntry> largeFiles = new ArrayList<FileEntry>();
    FileListAdapter adapter;
    LinearLayout deleteLayout;
    TextView deleteSizeText;
    /**
     * Created in onCreate before the scan thread starts; the primary scan and every size total go
     * through it.
     */
    FileCleaner fileFinder = null;
    ObjectAnimator scanAnimator;
    /**
     * Files left after a delete click: the unchecked ones plus checked ones whose delete failed.
     * refreshReceiver reads it to rebuild the list.
     */
    ArrayList<FileEntry> unselectedFiles = new ArrayList<FileEntry>();

    /**
     * what 1 arrives after a finished scan and shows the results, or the empty view when nothing
     * was found; what 2 means external storage was not mounted.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (largeFiles.size() > 0) {
                        scanLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        resultLayout.setVisibility(View.VISIBLE);
                        adapter = new FileListAdapter(
                                LargeFilesActivity.this, largeFiles);
                        fileList.setAdapter(adapter);
                        fileCountText.setText(largeFiles.size() + " items");
                        updateSizeText();
                    } else {
                        scanLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        resultLayout.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    scanLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Rebuilds the list from unselectedFiles after a delete. With nothing left it shows the empty
     * view. Otherwise largeFiles takes the surviving files, the count, the total size and the
     * plain "DELETE" label are reset, and a new adapter is attached over the shorter list.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (unselectedFiles.size() == 0) {
                scanLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
            } else {
                largeFiles.clear();
                largeFiles.addAll(unselectedFiles);
                fileCountText.setText(largeFiles.size() + " items");
                deleteSizeText.setText("DELETE");
                updateSizeText();
                adapter = new FileListAdapter(
                        LargeFilesActivity.this, largeFiles);
                fileList.setAdapter(adapter);
            }
        }
    };

    BroadcastReceiver deleteSizeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<FileEntry> selectedFiles = new ArrayList<FileEntry>();
            // Walks the checked states by index and takes the file at the same index, so the
            // checked states must not outnumber largeFiles. With 2 of 5 files checked, the label
            // becomes "DELETE(" plus their formatted total and ")"; with none checked it is plain
            // "DELETE".
            for (int i = 0; i < adapter.getCheckedStates().size(); i++) {
                if (adapter.getCheckedStates().get(i)) {
                    selectedFiles.add(largeFiles.get(i));
                }
            }
            if (selectedFiles.size() > 0) {
                String selectedFileSize = FileSizeUtils.formatSizeShort(FileCleaner
                        .convertSize(fileFinder.getTotalSize(selectedFiles)));
                deleteSizeText.setText("DELETE(" + selectedFileSize + ")");
            } else {
                deleteSizeText.setText("DELETE");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_files);
        // scanLayout is assigned only in initViews, so initViews must have run before this line.
        scanLayout.setVisibility(View.VISIBLE);
        startScanAnimation();
        // Both receivers are registered before the scan starts and are unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("com.refresh.adpter");
        registerReceiver(refreshReceiver, intentFilter);
        IntentFilter intentFilter1 = new IntentFilter("com.refresh.deletesize");
        registerReceiver(deleteSizeReceiver, intentFilter1);
        fileFinder = new FileCleaner(this);
        // Started last because the thread reads fileFinder, which is set on the line above.
        new ScanLargeFilesThread().start();
    }

    @Override
    public void initViews() {
        ToolbarHelper.initToolbar(this, R.string.menu_files);
        scanLayout = (LinearLayout) findViewById(R.id.ll_scaning);
        scanLine = (ImageView) findViewById(R.id.scanning_line);
        scanIcon = (ImageView) findViewById(R.id.scanning_file);
        resultLayout = (RelativeLayout) findViewById(R.id.rl_large_files);
        sizeText = (TextView) findViewById(R.id.files_size);
        sizeUnitText = (TextView) findViewById(R.id.size_unit);
        fileCountText = (TextView) findViewById(R.id.file_count);
        fileList = (ListView) findViewById(R.id.list_large_files);
        deleteLayout = (LinearLayout) findViewById(R.id.ll_file_delete);
        deleteLayout.setOnClickListener(this);
        deleteSizeText = (TextView) findViewById(R.id.file_delete_size);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_no_large_files);
    }

    /**
     * The icon height is known only after layout, so the animator is built in the first layout
     * callback. The listener is removed there so the animator starts once. The line moves from its
     * current offset down by the icon height and back every 3000 ms, repeating until onDestroy.
     */
    public void startScanAnimation() {
        scanIcon.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        scanIcon.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        ObjectAnimator objAnim = ObjectAnimator.ofFloat(
                                scanLine, "translationY",
                                scanLine.getTranslationY(),
                                scanIcon.getHeight(),
                                scanLine.getTranslationY());
                        objAnim.setDuration(3000);
                        objAnim.setRepeatCount(ObjectAnimator.INFINITE);
                        objAnim.start();
                        // Kept so onDestroy can cancel the endlessly repeating animator; it stays
                        // null if no layout pass has happened yet.
                        scanAnimator = objAnim;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_file_delete:
                // Checked files are deleted in this loop, before the dialog is shown. Unchecked
                // ones, and checked ones that could not be deleted, are kept for refreshReceiver.
                unselectedFiles.clear();
                for (int i = 0; i < adapter.getCheckedStates().size(); i++) {
                    if (adapter.getCheckedStates().get(i)) {
                        if (!largeFiles.get(i).getFile().delete()) {
                            unselectedFiles.add(largeFiles.get(i));
                        }
                    } else {
                        unselectedFiles.add(largeFiles.get(i));
                    }
                }
                // Equal sizes mean no file was deleted, mostly because nothing was checked, and no
                // dialog opens.
                if (unselectedFiles.size() == largeFiles.size()) {
                    ToastUtils.showToast(this, "请选择要删除的文件");
                    return;
                }

                // Reached only when at least one checked file was removed.
                FileDeleteDialog dialog = new FileDeleteDialog(this, R.style.MyDialog);
                dialog.show();

                break;
        }
    }

    /**
     * Splits the formatted total into a number and a unit for two labels. For a string like
     * "12.5MB", split("MB")[0] gives "12.5" for sizeText, and splitting the whole string on "12.5"
     * leaves "" and "MB", so [1] gives "MB" for sizeUnitText. split takes a regular expression, so
     * the "." in the number matches any character. When the text has neither MB nor GB, both
     * labels keep their earlier values.
     */
    public void updateSizeText() {
        String fileSize = FileSizeUtils.formatSizeShort(FileCleaner.convertSize(fileFinder.getTotalSize(largeFiles)));
        if (fileSize.contains("MB")) {
            sizeText.setText(fileSize.split("MB")[0]);
            sizeUnitText.setText(fileSize.split(fileSize.split("MB")[0])[1]);
        } else if (fileSize.contains("GB")) {
            sizeText.setText(fileSize.split("GB")[0]);
            sizeUnitText.setText(fileSize.split(fileSize.split("GB")[0])[1]);
        }
    }

    /**
     * The animator repeats without end, so it is cancelled here, and both receivers registered in
     * onCreate are unregistered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        if (deleteSizeReceiver != null) {
            unregisterReceiver(deleteSizeReceiver);
        }
    }

    /**
     * Runs the scan only when external storage is mounted and then sends what 1 even when no file
     * was found, leaving updateHandler to choose between results and the empty view. Otherwise it
     * sends what 2.
     */
    class ScanLargeFilesThread extends Thread {
        @Override
        public void run() {
            super.run();
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File sdcard = Environment.getExternalStorageDirectory();
                largeFiles.clear();
                // The field is pointed at the list returned for primary storage, so the clear on
                // the line above empties the previous list object, not this new one.
                largeFiles = fileFinder.findLargeFiles(sdcard);
                String secondStorage = StorageUtils.getSecondaryStoragePath(context);
                // A null or empty secondary path skips the second scan.
                if (!TextUtils.isEmpty(secondStorage)) {
                    ArrayList<FileEntry> secondFiles = new ArrayList<FileEntry>();
                    File secondaryStorage = new File(secondStorage);
                    // A separate FileCleaner, declared locally and shadowing the field, scans the
                    // secondary storage; its results are appended after the primary ones.
                    FileCleaner fileFinder = new FileCleaner(LargeFilesActivity.this);
                    secondFiles = fileFinder.findLargeFiles(secondaryStorage);
                    if (secondFiles.size() > 0) {
                        largeFiles.addAll(secondFiles);
                    }
                }
                updateHandler.sendEmptyMessage(1);
            } else {
                updateHandler.sendEmptyMessage(2);
            }
        }
    }
}
