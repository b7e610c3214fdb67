/*
 * Runs an ad waterfall: for a placement code it fetches an ordered list of slots from AdConfig and
 * tries them one at a time across the Facebook and Mobvista SDKs. Each slot starts a request and a
 * 6-second timer on a Handler; an SDK error, an unsupported slot or the timer firing moves
 * currentIndex on and calls loadSlot again. The first success is wrapped in a Record and passed
 * once to the AdEventListener, and running off the end of the list reports an error. The SDK
 * objects of the latest request stay in fields so registerNativeView can attach views and release
 * can destroy them.
 */
package com.talterel.clean.booster.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.InterstitialListener;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.mobvista.msdk.out.MvNativeHandler;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.ads.models.Tag;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.ads.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one waterfall at a time, because index, flags, listener and SDK objects are
 * shared fields that each loadAds call overwrites.
 */
public class MultiAdLoader {
    private static final String TAG = "MultiAdFactory";

    /**
     * onAdLoaded is called at most once per loadAds call. onAdError is called when there are no
     * placements or when every slot has been tried. onAdShown and onAdClosed come only from the
     * interstitial slots.
     */
    public interface AdEventListener {
        void onAdError(String message);
        /**
         * Click records carry only payload and code (plus hasAdChoices for the Facebook slots),
         * not the text and image fields of the loaded record.
         */
        void onAdClicked(Record ad);
        void onAdLoaded(Record record);
        void onAdShown();
        void onAdClosed();
    }

    /****
     * 构造
     *
     * @param context
     */
    public MultiAdLoader(Context context) {
        // The context is passed to AdConfig, NetworkUtil and every SDK constructor.
        this.context = context;
    }

    /****
     * 加载广告
     *
     * @param code
     * @param listener
     */
    public void loadAds(int code, AdEventListener listener) {
        // nativeOnly is false here, so every supported slot type in the placement list can be
        // tried.
        loadAds(code, false, listener);
    }

    /****
     * 加载广告
     *
     * @param code
     * @param nativeOnly
     * @param listener
     */
    public void loadAds(int code, boolean nativeOnly, AdEventListener listener) {
        // SDK callbacks read these fields when they fire, so they report to whichever listener the
        // most recent loadAds call set.
        this.listener = listener;
        this.nativeOnly = nativeOnly;
        // The order of this list is the waterfall order: index 0 is requested first.
        slots = AdConfig.getInstance(context).getPlacements(context, code);
        if (slots != null && slots.size() > 0) {
            // Both flags and the index are reset so a new waterfall can deliver again after an
            // earlier one already did.
            adLoaded = false;
            adDelivered = false;
            currentIndex = 0;
            loadSlot(currentIndex);
        } else {
            if (listener != null) {
                listener.onAdError("没有找到广告方案");
            }
        }
    }

    /****
     * 加载指定到广告位
     * @param slotIndex 广告位置，
     */
    private void loadSlot(int slotIndex) {
        // Recursion ends here: once slotIndex reaches the list size, the else branch reports
        // failure to the listener.
        if (slots.size() > slotIndex) {
            Tag slot = slots.get(slotIndex);
            // With nativeOnly set, slots with codes other than 10 and 30 are skipped without a
            // request; for slots [11, 10] index 0 is skipped and index 1 is loaded.
            if(nativeOnly&&slot.code!=10&&slot.code!=30){
                currentIndex++;
                loadSlot(currentIndex);
                return;
            }
            String slotId = slot.label;
            DebugLog.logDebug(TAG, "loadNative slotId: " + slotId);
            // A slot with an empty label is skipped just like an unsupported code.
            if (!TextUtils.isEmpty(slotId)) {
                DebugLog.logDebug(TAG, "loadNative slotType: " + slot.code);
                if (slot.code == 10) {//Facebook native ad
                    // The timer is armed before the SDK object is built, so the 6 seconds cover
                    // the whole request.
                    scheduleTimeout();
                    // The field is replaced on each Facebook native slot, so registerNativeView
                    // and release act on the most recent one.
                    nativeAd = new NativeAd(context, slotId);
                    nativeAd.setAdListener(new AdListener() {
                        @Override
                        public void onError(Ad ad, AdError adError) {
                            DebugLog.logDebug(TAG, "facebook native onError:" + adError.getErrorMessage());
                            // Cancelling first stops the timer from advancing the index a second
                            // time for this same slot.
                            cancelTimeout();
                            currentIndex++;
                            loadSlot(currentIndex);
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            cancelTimeout();
                            DebugLog.logDebug(TAG, "facebook native onAdLoaded");
                            // Only an ad that came back with a cover image is delivered.
                            if (listener != null && nativeAd != null && nativeAd.getAdCoverImage() != null) {
                                // adLoaded keeps a second success callback from building and
                                // delivering another record.
                                if (!adLoaded) {
                                    adLoaded = true;
                                    Record record = new Record();
                                    record.payload = nativeAd;
                                    record.hasAdChoices = true;
                                    record.callToAction = nativeAd.getAdCallToAction();
                                    record.body = nativeAd.getAdBody();
                                    record.title = nativeAd.getAdTitle();
                                    if (nativeAd.getAdCoverImage() != null) {
                                        record.imageUrl = nativeAd.getAdCoverImage().getUrl();
                                    }
                                    if (nativeAd.getAdIcon() != null) {
                                        record.iconUrl = nativeAd.getAdIcon().getUrl();
                                    }
                                    // The slot code tells registerNativeView which SDK should bind
                                    // the view.
                                    record.code = slot.code;
                                    deliver(record);
                                }
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            DebugLog.logDebug(TAG, "facebook native onAdClicked");
                            if (listener != null) {
                                Record clicked = new Record();
                                clicked.hasAdChoices = true;
                                clicked.payload = nativeAd;
                                clicked.code = slot.code;
                                listener.onAdClicked(clicked);
                            }
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    });
                    // Over Wi-Fi all media is prefetched with the ad; otherwise the default load
                    // is used.
                    if (NetworkUtil.isWifiConnected(context)) {
                        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
                    } else {
                        nativeAd.loadAd();
                    }
                } else if (slot.code == 11) {//Facebook interstitial ad
                    scheduleTimeout();
                    interstitialAd = new InterstitialAd(context, slotId);
                    interstitialAd.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                            DebugLog.logDebug(TAG, "facebook interstitial onInterstitialDisplayed");
                            if (listener != null) {
                                listener.onAdShown();
                            }
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            DebugLog.logDebug(TAG, "facebook interstitial onInterstitialDismissed");
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                            DebugLog.logDebug(TAG, "facebook interstitial onError:" + adError.getErrorMessage());
                            cancelTimeout();
                            currentIndex++;
                            loadSlot(currentIndex);
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            cancelTimeout();
                            DebugLog.logDebug(TAG, "facebook interstitial onAdLoaded");
                            // The record's payload is the loaded interstitial object itself; no
                            // title, body or image fields are filled for this type.
                            if (listener != null && interstitialAd != null) {
                                if (!adLoaded) {
                                    adLoaded = true;
                                    Record record = new Record();
                                    record.payload = interstitialAd;
                                    record.hasAdChoices = true;
                                    record.code = slot.code;
                                    deliver(record);
                                }
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            DebugLog.logDebug(TAG, "facebook interstitial onAdClicked");
                            if (listener != null) {
                                Record clicked = new Record();
                                clicked.payload = interstitialAd;
                                clicked.hasAdChoices =true;
                                clicked.code = slot.code;
                                listener.onAdClicked(clicked);
                            }
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    });
                    interstitialAd.loadAd();
                } else if (slot.code == 30) {//Mobvista native ad
                    scheduleTimeout();
                    // A fresh MobvistaAdFactory is made per slot attempt and kept for
                    // registerNativeView and release.
                    mobvistaLoader = new MobvistaAdFactory(context);
                    mobvistaLoader.loadNative(slotId, new MobvistaAdFactory.NativeAdCallback() {
                        @Override
                        public void onAdLoaded(List<Campaign> campaigns) {
                            cancelTimeout();
                            DebugLog.logDebug(TAG, "mobvista native onAdLoaded");
                            if (listener != null && mobvistaLoader != null) {
                                if (!adLoaded) {
                                    adLoaded = true;
                                    // Only the first campaign of the returned list is used.
                                    Campaign campaign = campaigns.get(0);
                                    Record record = new Record();
                                    record.payload = campaign;
                                    record.callToAction = campaign.getAdCall();
                                    record.body = campaign.getAppDesc();
                                    record.title = campaign.getAppName();
                                    record.iconUrl = campaign.getIconUrl();
                                    record.imageUrl = campaign.getImageUrl();
                                    record.code = slot.code;
                                    // hasAdChoices is true only when the campaign type equals 3.
                                    record.hasAdChoices = 3 == campaign.getType();
                                    deliver(record);
                                }
                            }
                        }

                        @Override
                        public void onAdError(String s) {
                            DebugLog.logDebug(TAG, "mobvista native onAdLoadError: " + s);
                            cancelTimeout();
                            currentIndex++;
                            loadSlot(currentIndex);
                        }

                        @Override
                        public void onAdClicked(Campaign campaign) {
                            DebugLog.logDebug(TAG, "mobvista native onAdClick");
                            if (listener != null) {
                                Record clicked = new Record();
                                clicked.payload = campaign;
                                clicked.code = slot.code;
                                listener.onAdClicked(clicked);
                            }
                        }
                    });
                } else if (slot.code == 31) {// Mobvista Interstitial ad
                    scheduleTimeout();
                    // The interstitial handler is built from the native property map for this slot
                    // id.
                    Map<String, Object> properties = MvNativeHandler.getNativeProperties(slotId);
                    mvInterstitialHandler = new MVInterstitialHandler(context, properties);
                    mvInterstitialHandler.setInterstitialListener(new InterstitialListener() {
                        @Override
                        public void onInterstitialLoadSuccess() {
                            cancelTimeout();
                            DebugLog.logDebug(TAG, "mobvista Interstitial onInterstitialLoadSuccess");
                            if (listener != null && mvInterstitialHandler != null) {
                                if (!adLoaded) {
                                    adLoaded = true;
                                    Record record = new Record();
                                    record.code = slot.code;
                                    // The payload is the handler that preloaded the ad, with no
                                    // text fields filled.
                                    record.payload = mvInterstitialHandler;
                                    deliver(record);
                                }
                            }
                        }

                        /****
                         * 当广告加载失败时会回调这个接口
                         *
                         * @param s
                         */
                        @Override
                        public void onInterstitialLoadFail(String s) {
                            DebugLog.logDebug(TAG, "mobvista Interstitial onInterstitialLoadFail: " + s);
                            cancelTimeout();
                            currentIndex++;
                            loadSlot(currentIndex);
                        }

                        /****
                         * 当广告展示成功的时候，回调此接口
                         */
                        @Override
                        public void onInterstitialShowSuccess() {
                            DebugLog.logDebug(TAG, "mobvista Interstitial onInterstitialShowSuccess");
                            if (listener != null) {
                                listener.onAdShown();
                            }
                        }

                        /****
                         * 当广告展示失败的时会回调此接口
                         * @param s
                         */
                        @Override
                        public void onInterstitialShowFail(String s) {
                            // A failed show is reported as onAdClosed, so the listener sees the
                            // interstitial end either way.
                            DebugLog.logDebug(TAG, "mobvista Interstitial onInterstitialShowFail: " + s);
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                        }

                        /****
                         * 当广告被关闭的时候，调用这个回调、
                         */
                        @Override
                        public void onInterstitialClosed() {
                            DebugLog.logDebug(TAG, "mobvista Interstitial onInterstitialClosed");
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                        }

                        /****
                         * 当广告被点击时回调此接口
                         */
                        @Override
                        public void onInterstitialAdClick() {
                            DebugLog.logDebug(TAG, "mobvista Interstitial onInterstitialAdClick");
                            if (listener != null && mvInterstitialHandler != null) {
                                Record clicked = new Record();
                                clicked.code = slot.code;
                                clicked.payload = mvInterstitialHandler;
                                listener.onAdClicked(clicked);
                            }
                        }
                    });
                    // preload starts the request; the result arrives through
                    // onInterstitialLoadSuccess or onInterstitialLoadFail.
                    mvInterstitialHandler.preload();
                } else {//非支持的广告类型
                    // Codes other than 10, 11, 30 and 31 are skipped without a request.
                    currentIndex++;
                    loadSlot(currentIndex);
                }
            } else {
                currentIndex++;
                loadSlot(currentIndex);
            }
        } else {
            if (listener != null) {
                listener.onAdError("没有获取到广告");
            }
        }
    }

    /****
     * 广告加载返回，只取第一个加载到的广告
     * @param record
     */
    private synchronized void deliver(Record record) {
        if (!adDelivered) {
            adDelivered = true;
            if (listener != null) {
                listener.onAdLoaded(record);
            }
        }
    }

    /****
     * 取消超时消息
     */
    private void cancelTimeout() {
        // Setting timedOut makes handleMessage ignore a timeout message that is already being
        // handled, and removing message 0 drops any that are still queued.
        timedOut = true;
        timeoutHandler.removeMessages(0);
    }

    /****
     * 设置超时定时器，超时的时候处理
     */
    private void scheduleTimeout() {
        // A pending timer from the previous slot is dropped and the flag cleared, so only the
        // current slot can time out.
        timeoutHandler.removeMessages(0);
        timedOut = false;
        // The last slot gets no timer and waits for its SDK to answer; with 3 slots, indexes 0 and
        // 1 are timed but index 2 is not.
        if (slots.size() - 1 != currentIndex) {//不是最后一个则需要设置超时处理
            timeoutHandler.sendEmptyMessageDelayed(0, TIMEOUT_MS);
        }
    }

    /****
     * 注册AdView
     *
     * @param view
     * @param clickableViews
     * @param record
     */
    public void registerNativeView(View view, List<View> clickableViews, Record record) {
        // The record's code picks the SDK; records with other codes, such as interstitials, are
        // ignored.
        if (record.code == 10) {//facebook native
            if (nativeAd != null) {
                // Unregistering first detaches the ad from any earlier view before it is bound to
                // the new one.
                nativeAd.unregisterView();
                nativeAd.registerViewForInteraction(view, clickableViews);
            }
        } else if (record.code == 30) {//mobvista native
            if (mobvistaLoader != null) {
                // The cast holds because code 30 records are built with a Campaign as payload.
                mobvistaLoader.registerView(view, clickableViews, (Campaign) record.payload);
            }
        }
    }

    /****
     * 释放广告请求资源
     */
    public void release() {
        // Cancelling the timer first keeps a pending timeout from starting another slot after
        // release.
        cancelTimeout();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (mobvistaLoader != null) {
            mobvistaLoader.release();
            mobvistaLoader = null;
        }
        if (mvInterstitialHandler != null) {
            // The Mobvista interstitial handler is only dropped; no method is called on it.
            mvInterstitialHandler = null;
        }
    }


    /**
     * Time in milliseconds a non-last slot may take before the waterfall moves on.
     */
    private static final int TIMEOUT_MS = 6000;
    private InterstitialAd interstitialAd;
    private NativeAd nativeAd;
    private AdEventListener listener;
    /**
     * Set by the first SDK success callback; the timeout handler checks it before moving to the
     * next slot.
     */
    private boolean adLoaded;
    /**
     * Set only by deliver; together with adLoaded it keeps onAdLoaded to one call.
     */
    private boolean adDelivered;
    /**
     * True means any timeout message for the current slot must be ignored; scheduleTimeout clears
     * it and cancelTimeout sets it.
     */
    private boolean timedOut;
    /**
     * Index into slots of the request in progress; every skip, error and timeout adds one.
     */
    private int currentIndex;
    private ArrayList<Tag> slots;
    private MobvistaAdFactory mobvistaLoader;
    private Context context;
    private MVInterstitialHandler mvInterstitialHandler;
    private boolean nativeOnly;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that creates this
     * object, so timeouts run on that thread and it must have a Looper.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://requestNext when timeout
                    // The flag covers the case where cancelTimeout ran after this message was
                    // already dispatched.
                    if (!timedOut) {
                        DebugLog.logDebug(TAG, "-----超时了-----");
                        timeoutHandler.removeMessages(0);
                        // For slots [10, 30, 11] where slot 0 stays silent for 6 seconds, the
                        // index becomes 1, release destroys the pending native ad and clears its
                        // fields, and the Mobvista slot is requested.
                        if (!adLoaded) {
                            currentIndex++;
                            release();
                            loadSlot(currentIndex);
                        }
                    }
                    break;
            }
        }
    };
}
