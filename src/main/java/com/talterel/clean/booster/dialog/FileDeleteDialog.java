/*
 * Asks the user to confirm a delete. Cancel only dismisses. OK sends a com.refresh.adpter
 * broadcast and then dismisses, so the dialog itself removes nothing; the work belongs to
 * whichever receiver handles that action.
 */
package com.talterel.clean.booster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talterel.clean.booster.R;

public class FileDeleteDialog extends Dialog {

    Context context;

    Button cancelButton;

    Button okButton;

    public FileDeleteDialog(Context context, int theme) {
        super(context,theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_delete_layout);
        cancelButton = (Button) findViewById(R.id.dialog_button_cancel);
        okButton = (Button) findViewById(R.id.dialog_button_ok);
        cancelButton.setOnClickListener(cancelListener);
        okButton.setOnClickListener(okListener);
    }

    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener okListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The action string must match the receiver's filter exactly, spelling included, or
            // the confirmation reaches no one.
            Intent  intent=new Intent("com.refresh.adpter");
            context.sendBroadcast(intent);
           FileDeleteDialog.this.dismiss();
        }
    };
}
