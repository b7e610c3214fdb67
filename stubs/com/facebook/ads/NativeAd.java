package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the Facebook Audience Network native ad (com.facebook.ads.NativeAd). There is no
 * network: a load answers "no fill" through onError on the main thread, unless a test has called
 * setFill, which sets the ad that every later load delivers. A click on a registered view reaches
 * onAdClicked.
 */
public class NativeAd implements Ad {
    public enum MediaCacheFlag {
        ALL
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private static long fillDelayMs = -1;
    private static String[] fill;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String title, body, callToAction;
    private Image icon, cover;
    private List<View> registeredViews;

    /**
     * Only tests call this: every later load delivers this ad after delayMs; a negative delay
     * means no fill. A null URL leaves that image out.
     */
    public static void setFill(long delayMs, String title, String body, String callToAction,
                               String iconUrl, String coverUrl) {
        fillDelayMs = delayMs;
        fill = new String[]{title, body, callToAction, iconUrl, coverUrl};
    }

    /**
     * This stub ignores context and placementId, so the placement has no effect on what a load
     * delivers.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loadAd(MediaCacheFlag.ALL);
    }

    /**
     * This stub ignores the flag, while the real ad uses it to choose which images to cache before
     * onAdLoaded.
     */
    public void loadAd(MediaCacheFlag flag) {
        final String[] ad = fillDelayMs >= 0 ? fill : null;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                    return;
                }
                title = ad[0];
                body = ad[1];
                callToAction = ad[2];
                icon = ad[3] == null ? null : new Image(ad[3]);
                cover = ad[4] == null ? null : new Image(ad[4]);
                listener.onAdLoaded(NativeAd.this);
            }
        }, ad == null ? 0 : fillDelayMs);
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdBody() {
        return body;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return cover;
    }

    /**
     * This stub ignores the view itself and never calls onLoggingImpression, unlike the real ad,
     * which logs an impression once the registered view is shown.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        registeredViews = clickableViews;
        for (View v : clickableViews) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked(NativeAd.this);
                }
            });
        }
    }

    public void unregisterView() {
        if (registeredViews != null) {
            for (View v : registeredViews) {
                v.setOnClickListener(null);
            }
            registeredViews = null;
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        unregisterView();
    }
}
