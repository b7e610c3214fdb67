/*
 * Builds a pinned-shortcut request for an explicit activity intent and hands it to
 * ShortcutManagerCompat, which picks the mechanism for the running Android version.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

/**
 * Puts a shortcut to an activity on the home screen: a pinned shortcut from Android 8 on, the
 * launcher's install-shortcut broadcast before.
 */
public class ShortcutHelper {

    public static void createShortcut(Context context, Intent target, int iconRes, int labelRes) {
        // A shortcut's intent needs an action; its id is the target's class.
        target.setAction(Intent.ACTION_MAIN);
        // The target must name a component, or getComponent returns null here; two shortcuts to
        // the same activity share one id.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, target.getComponent().getClassName())
                .setIntent(target)
                .setShortLabel(context.getString(labelRes))
                .setIcon(IconCompat.createWithResource(context, iconRes))
                .build();
        // No callback intent is passed, so the caller never learns whether the user pinned it.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }
}
