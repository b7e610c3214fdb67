/*
 * Runs the app's launcher activity once under Robolectric with native graphics. First the memory
 * figure is planted in the shadow ActivityManager. Then the looper runs for a while so posted work
 * settles, and only after that are the texts printed and the view tree drawn to a PNG.
 */
package com.talterel.clean.booster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talterel.clean.booster.util.BoostHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric, prints
 * the texts the screen shows and saves a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The host's part: half of the machine's memory is reported as available.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// Available memory is set to half of BoostHelper's total before the activity can read it
		// during setup.
		memoryInfo.availMem = BoostHelper.getTotalMemory() / 2;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, postCreate, resume and visible.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Each round sleeps 50 ms of wall time for background threads and advances the paused main
		// looper by 100 ms: 40 rounds give 2 s real and 4 s of looper time.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + launcher.getSimpleName());
		print(root);
		TextView score = (TextView) activity.findViewById(R.id.tv_progress);
		// Only some launcher screens have this view, so a missing one is skipped.
		if (score != null) {
			System.out.println("Memory score: " + score.getText());
		}
		// The decor is measured and laid out at exactly 720 x 1280 so that a full layout fills the
		// bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and mkdirs creates target if it is
		// missing.
		File out = new File("target", "start-screen.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Picture: " + out.getAbsolutePath());
	}

	private static void print(View view) {
		// isShown is false when the view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		// Buttons and other TextView subclasses print too; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
