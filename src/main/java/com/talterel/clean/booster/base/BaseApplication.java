package com.talterel.clean.booster.base;

import android.app.Application;

/**
 * This is an empty Application base, extended by CleanApplication.
 */
public class BaseApplication extends Application {
}
