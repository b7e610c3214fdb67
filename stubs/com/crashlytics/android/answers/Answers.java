package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Answers analytics service (com.crashlytics.android.answers.Answers): it only
 * logs the events it is given, under the tag "Answers".
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "logCustom " + event);
    }
}
