/*
 * Presents name, size and date as radio button sort choices in a dialog, and binds a click
 * listener to each button in onCreate.
 */
package com.talterel.clean.booster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RadioButton;

import com.talterel.clean.booster.R;

public class SortDialog extends Dialog {

    Context context;

    RadioButton nameRadio;
    RadioButton sizeRadio;
    RadioButton dateRadio;

    /**
     * Takes no theme id, so Dialog's default theme applies, unlike the dialogs here that pass a
     * style.
     */
    public SortDialog(@NonNull Context context) {
        super(context);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_appsmanagersortdialog);
        nameRadio = (RadioButton) findViewById(R.id.name1);
        sizeRadio=(RadioButton)findViewById(R.id.size1);
        dateRadio=(RadioButton)findViewById(R.id.date1);
        // Each of the three radio buttons gets its own listener field.
        nameRadio.setOnClickListener(nameListener);
        sizeRadio.setOnClickListener(sizeListener);
        dateRadio.setOnClickListener(dateListener);
    }


    private View.OnClickListener nameListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    private View.OnClickListener nameReverseListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };


    private View.OnClickListener sizeListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    private View.OnClickListener sizeReverseListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };



    private View.OnClickListener dateListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    private View.OnClickListener dateReverseListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };


}
