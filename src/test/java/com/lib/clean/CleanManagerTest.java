/*
 * Robolectric tests of the cleaning-rule loader CleanManager and the text helper FileUtil. Most
 * cases build a private CleanManager through reflection, so the shipped rule assets are parsed
 * again under the locale set just before. The tear-down restores the default locale afterwards.
 * Other cases check prefix expansion and the "<<<" pattern search against folders made in a JUnit
 * temporary folder.
 */
package com.lib.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lib.clean.model.CleanEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CleanManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Captured when the test instance is made, before any test changes the default.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/** A manager that loads the shipped rule assets afresh (the app's own is a singleton). */
	private CleanManager freshManager() throws Exception {
		Constructor<CleanManager> c = CleanManager.class.getDeclaredConstructor(Context.class);
		c.setAccessible(true);
		// The default locale in force at this call decides which rule lines the new manager keeps.
		return c.newInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void parsesTheShippedRuleListsAndDropsChineseNamedLinesOutsideChinese() throws Exception {
		Locale.setDefault(Locale.US);
		CleanManager manager = freshManager();
		ArrayList<CleanEntry> youtube = manager.getCachePaths().get("com.google.android.youtube");
		assertEquals("Cache", youtube.get(0).name);
		assertEquals("/Android/data/com.google.android.youtube/cache", youtube.get(0).path);
		assertEquals("/Android/data/com.spotify.music/files/spotifycache",
				manager.getCachePaths().get("com.spotify.music").get(0).path);
		ArrayList<CleanEntry> wechat = manager.getCachePaths().get("com.tencent.mm");
		// Outside a Chinese locale only one WeChat entry survives; under Locale.CHINA below, index
		// 1 is the plain cache folder.
		assertEquals(1, wechat.size());
		// Text after "<<<" is a regular expression for one folder name, which findMatchingFiles
		// expands.
		assertEquals("tencent/MicroMsg/<<<[0-9a-f]{32}/image2", wechat.get(0).path);

		CleanEntry telegram = manager.getAppMap().get("org.telegram.messenger").get(0);
		assertEquals("Telegram", telegram.name);
		assertEquals("Telegram", telegram.path);
		// The entry is dropped outside Chinese, so the map has no key for this package at all.
		assertNull(manager.getAppMap().get("com.baidu.netdisk"));

		assertEquals("LOST.DIR", manager.getCustomPaths().get(0).path);
		assertEquals("Lost file fragments", manager.getCustomPaths().get(0).name);
		assertEquals(Arrays.asList("Download", "Bluetooth", "UCDownloads", "tencent/QQfile_recv"),
				manager.getApkPaths());
		// The unpacked temporaries are removed.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache").exists());

		Locale.setDefault(Locale.CHINA);
		CleanManager zh = freshManager();
		assertEquals("/Android/data/com.tencent.mm/cache", zh.getCachePaths().get("com.tencent.mm").get(1).path);
		assertEquals("BaiduNetdisk", zh.getAppMap().get("com.baidu.netdisk").get(0).path);
		assertTrue(CleanManager.containsChinese("百度网盘"));
		assertFalse(CleanManager.containsChinese("WeChat"));
	}

	@Test
	public void writeTextMakesMissingFoldersAndTakesABareName() throws Exception {
		File file = new File(tmp.getRoot(), "a/b/c.txt");
		assertTrue(FileUtil.writeText(file.getPath(), "rule"));
		// The text read back ends with a line break although none was written.
		assertEquals("rule\n", FileUtil.readText(file));
		// A name with no folder part lands in the working directory; the finally block removes it
		// even when an assertion fails.
		File bare = new File("writetext-" + System.nanoTime() + ".txt");
		try {
			assertTrue(FileUtil.writeText(bare.getName(), "x"));
			assertEquals("x\n", FileUtil.readText(bare));
		} finally {
			bare.delete();
		}
	}

	@Test
	public void resolvePathExpandsOnlyTheThreeAppFolderPrefixes() throws Exception {
		CleanManager manager = freshManager();
		assertEquals("/Android/data/p/cache/img", manager.resolvePath("@1/img", "p"));
		assertEquals("/Android/data/p/files/x", manager.resolvePath("@2/x", "p"));
		// "@3" is replaced by the package folder alone, so the rest supplies its own name:
		// "@3cache" becomes .../p/cache.
		assertEquals("/Android/data/p/cache", manager.resolvePath("@3cache", "p"));
		assertEquals("@4/x", manager.resolvePath("@4/x", "p"));
		// Only a leading prefix among the three is expanded; "@4" and a mid-string "@1" pass
		// through unchanged.
		assertEquals("a@1", manager.resolvePath("a@1", "p"));
	}

	@Test
	public void findMatchingFilesExpandsThePatternToExistingPaths() throws Exception {
		String root = tmp.getRoot().getAbsolutePath();
		String hash = "0123456789abcdef0123456789abcdef";
		assertTrue(new File(root, "t/M/" + hash + "/image2").mkdirs());
		assertTrue(new File(root, "t/M/" + hash.replace('0', 'f') + "/video").mkdirs());
		// There are three candidates: one matches fully, one has the right folder but no image2,
		// and one has a 33-character name.
		assertTrue(new File(root, "t/M/" + hash + "0/image2").mkdirs());
		String rule = "t/M/<<<[0-9a-f]{32}/image2";
		// Only the first folder comes back, as an absolute path under root, so the expression must
		// match the whole name.
		assertEquals(Arrays.asList(new File(root, "t/M/" + hash + "/image2").getAbsolutePath()),
				CleanManager.findMatchingFiles(root, rule));
		// The pattern alone names the matching folders themselves.
		assertEquals(2, CleanManager.findMatchingFiles(root, "t/M/<<<[0-9a-f]{32}").size());
		// A rule with no "<<<" part returns nothing, even though this folder exists.
		assertTrue(CleanManager.findMatchingFiles(root, "t/M/" + hash).isEmpty());
		assertTrue(CleanManager.findMatchingFiles(root, "none/<<<.*").isEmpty());
		// An invalid pattern matches nothing.
		assertTrue(CleanManager.findMatchingFiles(root, "t/M/<<<[0-9").isEmpty());
	}
}
