/*
 * Asks for a star rating and routes it on submit. Four or five stars open the app's store page and
 * set the high_opinion preference; anything lower opens an e-mail chooser for feedback. The OK
 * button starts faded and inert. Each rating change labels the choice, restores the button's color
 * and attaches submitListener. Cancel dismisses without any other action.
 */
package com.talterel.clean.booster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.util.PrefHelper;

public class RatingDialog extends Dialog {

    Context context;

    LinearLayout firstLayout;

    LinearLayout secondLayout;

    RatingBar ratingBar;

    Button cancelButton;

    Button okButton;

    TextView description;

    int selectedRating=0;

    public RatingDialog(Context context, int theme) {
        super(context,theme);
        this.context=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_style);
        firstLayout=(LinearLayout)findViewById(R.id.rl_dialog1);
        secondLayout=(LinearLayout)findViewById(R.id.rl_dialog2);
        ratingBar=(RatingBar)findViewById(R.id.ratingbar);
        description=(TextView)findViewById(R.id.rate_desciption);
        description.setText("");
        cancelButton = (Button) findViewById(R.id.dialog_button_cancel);
        okButton = (Button) findViewById(R.id.dialog_button_ok);
        // With no rating yet, OK is made unclickable and faded, and it has no listener until a
        // rating is chosen.
        if(ratingBar.getRating()==0){
            okButton.setClickable(false);
            okButton.setTextColor(context.getResources().getColor(R.color.tranblue));
        }
        cancelButton.setOnClickListener(dismissListener);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // The float rating is compared with whole values, so each whole star count from 1
                // to 5 gets a word, and any other value keeps the previous text.
                if(rating==1){
                    description.setText("Poor");
                }else if(rating==2){
                    description.setText("Fair");
                }else if(rating==3){
                    description.setText("Good");
                }else if(rating==4){
                    description.setText("Very good");
                }else if(rating==5){
                    description.setText("Excellent");
                }
                okButton.setTextColor(context.getResources().getColor(R.color.blue));
                // setOnClickListener also makes the button clickable again, undoing the
                // setClickable(false) above. This runs on every change, so the same listener is
                // simply attached again.
                okButton.setOnClickListener(submitListener);
            }
        });
    }

    private View.OnClickListener dismissListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RatingDialog.this.dismiss();
        }
    };

    // High ratings go to the store page, lower ones open a feedback e-mail
    private View.OnClickListener submitListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The rating is read from the bar at submit time. Example: 4 or 5 stars go to the
            // store page, while 3 stars fall through to the feedback e-mail.
            if (ratingBar.getRating() == 4 || ratingBar.getRating() == 5) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talterel.clean.booster"));
                context.startActivity(intent);
                PrefHelper.putBooleanPref(context,"high_opinion",true);

            } else {

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle e-mail. The
                // recipient and subject are preset as extras.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        "feedback@mail.example"
                });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        "Feedback to Pin Clean");
                context.startActivity(Intent.createChooser(emailIntent,
                        "Feedback to Pin Clean"));
            }
            // The dialog is dismissed after either branch.
            RatingDialog.this.dismiss();
        }
    };
}
