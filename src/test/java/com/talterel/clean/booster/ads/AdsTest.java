/*
 * Drives MultiAdLoader and AdConfig against ad network classes whose results the test sets.
 * NativeAd.setFill, InterstitialAd.setFill and MvNativeHandler.setFill choose what each network
 * returns and after what delay. Every load reports through one listener that records loaded ads,
 * clicks and errors. Time moves only through the paused main looper, so delays are exact to the
 * millisecond. The tear-down resets every fill and reloads the config with updateAdConfig.
 */
package com.talterel.clean.booster.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MvNativeHandler;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.screenlock.ScreenLockActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so these lists start empty every time.
     */
    private final List<Record> loaded = new ArrayList<>();
    private final List<Record> clicked = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private final MultiAdLoader.AdEventListener listener = new MultiAdLoader.AdEventListener() {
        public void onAdError(String message) { errors.add(message); }
        public void onAdClicked(Record ad) { clicked.add(ad); }
        public void onAdLoaded(Record obj) { loaded.add(obj); }
        public void onAdShown() { }
        public void onAdClosed() { }
    };

    @After
    public void tearDown() {
        // -1 with nulls leaves Facebook unfilled, as the failed-slot test relies on.
        NativeAd.setFill(-1, null, null, null, null, null);
        InterstitialAd.setFill(-1);
        MvNativeHandler.setFill(null, 0);
        AdConfig.updateAdConfig(app);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void fillFacebook(long delay) {
        NativeAd.setFill(delay, "Headline", "Body text", "Install", "file:///icon.png", "file:///cover.png");
    }

    private static Campaign campaign() {
        return new Campaign(1, null, "Mv headline", "Mv body", "Open", "file:///mv-icon.png", "file:///mv-cover.png");
    }

    @Test
    public void configGivesAPlacementItsSlotsInOrderAndAnUnknownCodeNone() {
        AdConfig config = AdConfig.getInstance(app);
        // Placement 10000 starts with the slot coded 10; code 1 names no placement and gets an
        // empty list.
        assertEquals(10, config.getPlacements(app, 10000).get(0).code);
        assertTrue(config.getPlacements(app, 1).isEmpty());
    }

    @Test
    public void firstSlotThatFillsIsDeliveredOnceWithTheRecordMapping() {
        fillFacebook(0);
        MvNativeHandler.setFill(campaign(), 0);
        // Both networks would fill at once, yet only the first slot's ad is delivered.
        new MultiAdLoader(app).loadAds(10000, listener);
        idle(30000);
        assertEquals(1, loaded.size());
        assertTrue(errors.isEmpty());
        Record ad = loaded.get(0);
        assertEquals(10, ad.code);
        // The cover image maps to imageUrl and the icon to iconUrl.
        assertEquals("file:///cover.png", ad.imageUrl);
        assertEquals("file:///icon.png", ad.iconUrl);
        assertEquals("Headline", ad.title);
        assertEquals("Body text", ad.body);
        assertEquals("Install", ad.callToAction);
    }

    @Test
    public void failedSlotHandsOverAndTheLoadedAdTakesClicks() {
        Campaign campaign = campaign();
        MvNativeHandler.setFill(campaign, 0);
        MultiAdLoader loader = new MultiAdLoader(app);
        loader.loadAds(10000, listener);
        // With Facebook unfilled, the loader moves on to the Mobvista slot, code 30, within 100
        // ms.
        idle(100);
        Record ad = loaded.get(0);
        assertEquals(30, ad.code);
        assertSame(campaign, ad.payload);
        assertEquals("Mv headline", ad.title);

        View view = new View(app);
        // Clicks on the registered views reach the listener with the same record and payload.
        loader.registerNativeView(view, Collections.singletonList(view), ad);
        view.performClick();
        assertSame(campaign, clicked.get(0).payload);

        // None fills: every slot is tried, then one error.
        MvNativeHandler.setFill(null, 0);
        loader.loadAds(10000, listener);
        // Every slot is tried and only then is one error reported; the earlier ad is not delivered
        // again.
        idle(30000);
        assertEquals(1, loaded.size());
        assertEquals(1, errors.size());
    }

    @Test
    public void slowSlotIsCutOffAfterSixSecondsButTheLastSlotIsNot() {
        fillFacebook(10000);
        MvNativeHandler.setFill(campaign(), 0);
        new MultiAdLoader(app).loadAds(10000, listener);
        // Facebook would need 10 s. At 5.9 s nothing has arrived, by 6.1 s the next slot has
        // delivered, and the late Facebook fill never arrives.
        idle(5900);
        assertTrue(loaded.isEmpty());
        idle(200);
        assertEquals(30, loaded.get(0).code);
        idle(10000);
        assertEquals(1, loaded.size());

        // 10005: Facebook then Mobvista; Mobvista, the last slot, may take longer.
        loaded.clear();
        NativeAd.setFill(-1, null, null, null, null, null);
        MvNativeHandler.setFill(campaign(), 20000);
        // On placement 10005 Mobvista is the last slot, so it is waited on for its full 20 s
        // without an error.
        new MultiAdLoader(app).loadAds(10005, listener);
        idle(19000);
        assertTrue(loaded.isEmpty());
        assertTrue(errors.isEmpty());
        idle(1100);
        assertEquals(30, loaded.get(0).code);
    }

    @Test
    public void nativeOnlySkipsInterstitialsAndNoSlotsIsAnError() {
        InterstitialAd.setFill(0);
        // With native-only set, placement 10004's interstitial slot is skipped, which leaves no
        // slots and gives an error; without it, the interstitial, code 11, loads.
        new MultiAdLoader(app).loadAds(10004, true, listener);
        idle(100);
        assertTrue(loaded.isEmpty());
        assertEquals(1, errors.size());

        new MultiAdLoader(app).loadAds(10004, false, listener);
        idle(100);
        assertEquals(11, loaded.get(0).code);

        new MultiAdLoader(app).loadAds(4242, listener);
        // An unknown placement reports its error at once, before any looper time passes.
        assertEquals(2, errors.size());
    }

    @Test
    public void chargingScreenShowsANativeAdAndAClickOnItClosesTheScreen() {
        fillFacebook(0);
        ScreenLockActivity screen = Robolectric.buildActivity(ScreenLockActivity.class,
                new Intent(app, ScreenLockActivity.class).putExtra("level", 50)).setup().get();
        idle(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_ad_view).getVisibility());
        assertEquals("Headline", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Body text", ((TextView) screen.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals("Install", ((TextView) screen.findViewById(R.id.tv_click)).getText().toString());
        // One view has been placed in the ad-choices container.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.rl_adchoices_layout)).getChildCount());
        screen.findViewById(R.id.tv_click).performClick();
        assertTrue(screen.isFinishing());
    }
}
