/*
 * Loads cleaning rules from four packed assets into lazily filled collections and expands the path
 * patterns those rules contain. Each public getter calls its private loader, which runs only while
 * its collection is null or empty. The loader copies the asset into the app's files directory,
 * unpacks it there with PackUtil, reads the unpacked text through FileUtil, splits it into lines
 * and tab-separated fields, and then deletes both temporary files. All getters and loaders
 * synchronize on the one instance, so two loads never overlap, and the getters return the live
 * fields themselves. resolvePath expands the @1, @2 and @3 prefixes used by cache entries, and the
 * static findMatchingFiles expands a <<< pattern against real directories.
 */
package com.lib.clean;

import android.content.Context;

import com.lib.clean.model.CleanEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CleanManager {
	
	/**
	 * Set by the first getInstance call; used to open assets and to locate the files directory.
	 */
	private Context context;
	
	/***
	 * 缓存的数据
	 */
	private ConcurrentHashMap<String, ArrayList<CleanEntry>> cachePaths = new ConcurrentHashMap();
	
	/***
	 * 应用的数据
	 */
	private ConcurrentHashMap<String, ArrayList<CleanEntry>> appMap = new ConcurrentHashMap();
	
	/***
	 * 自定义路径
	 */
	private ArrayList<CleanEntry> customPaths = new ArrayList();
	
	/***
	 * APK路径
	 */
	private ArrayList<String> apkPaths=new ArrayList<>();

	private static CleanManager instance;
	
	private CleanManager(Context context){
		this.context=context;
	}
	
	/***
	 * 得到当前本类的实例
	 * @param context 上下文
	 */
	public static synchronized CleanManager getInstance(Context context){
		// Only the first caller's context is kept; later calls ignore their argument.
		if(instance==null){
			instance=new CleanManager(context);
		}
		return instance;
	}
	
	/***
	 * 获取缓存的数据
	 */
	public synchronized ConcurrentHashMap<String, ArrayList<CleanEntry>> getCachePaths(){
		// Loads on the first call, and again on any later call while the map is still empty, for
		// example after a load that produced no entries.
		loadCachePaths();
		return cachePaths;
	}
	
	/***
	 * 获取应用数据
	 */
	public synchronized ConcurrentHashMap<String, ArrayList<CleanEntry>> getAppMap(){
		loadAppMap();
		return appMap;
	}
	
	/***
	 * 获取自定义路径
	 */
	public synchronized ArrayList<CleanEntry> getCustomPaths(){
		loadCustomPaths();
		return customPaths;
	}
	
	/***
	 * 得到APK路径
	 */
	public synchronized ArrayList<String> getApkPaths(){
		loadApkPaths();
		return apkPaths;
	}
	
	/***
	 * 加载缓存数据
	 */
	private synchronized void loadCachePaths(){
		// A field is replaced only when the text has lines, so a load that kept nothing is retried
		// on the next getter call.
		if(cachePaths==null || cachePaths.size()<=0){
			try {
				FileUtil.copyAsset(context, "caz");
				File packageFile = new File(context.getFilesDir(), "caz");
				// PackUtil is given the files directory and the entry name cache, and the read
				// below expects that file there.
				PackUtil.unpack(packageFile, packageFile.getParent(), "cache");
				String data = FileUtil.readText(new File(packageFile.getParent(), "cache"));
				// readText ends every line with a newline, and split drops trailing empty strings,
				// so the final newline adds no empty line.
				String[] datas = data.split("\n");
				
				if (datas.length > 0) {
					cachePaths = new ConcurrentHashMap<String, ArrayList<CleanEntry>>();
					boolean isZh=Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
					for (String dataLine : datas) {
						// Fields are package, description, entry name and path; a line with fewer
						// than four fields throws, which ends the load at the catch with only the
						// entries added before it.
						String[] ds = dataLine.split("\t");

						// Outside a Chinese locale, lines whose description holds a character from
						// U+4E00 to U+9FA5 are skipped; in a Chinese locale every line is kept.
						if(isZh || !containsChinese(ds[1])){
							String packageName=ds[0];
							ArrayList<CleanEntry> arrayList = cachePaths.get(packageName);
							if (arrayList == null) {
								arrayList = new ArrayList<CleanEntry>();
							}

							CleanEntry cleanEntry = new CleanEntry();
							cleanEntry.name = ds[2];
							cleanEntry.path = ds[3];

							// For example, "@1/img" under package com.example.app becomes
							// "/Android/data/com.example.app/cache/img".
							cleanEntry.path = resolvePath(cleanEntry.path, packageName);

							arrayList.add(cleanEntry);
							// The put registers a newly created list; further lines for the same
							// package append to that list.
							cachePaths.put(packageName, arrayList);
						}
					}
				}
				
				// The asset copy and its unpacked text are removed once parsing is done, so the
				// rules live only in memory.
				new File(context.getFilesDir(), "caz").delete();
				new File(context.getFilesDir(), "cache").delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/***
	 * 加载APK路径
	 */
	private synchronized void loadApkPaths(){
		if(apkPaths==null || apkPaths.size()<=0){
			try {
				FileUtil.copyAsset(context, "akz");
				File packageFile = new File(context.getFilesDir(), "akz");
				PackUtil.unpack(packageFile, packageFile.getParent(), "apkpath");
				String data = FileUtil.readText(new File(packageFile.getParent(), "apkpath"));
				String[] datas = data.split("\n");
				
				if (datas.length > 0) {
					apkPaths=new ArrayList<>();
					for (String dataLine : datas) {
						// Duplicate lines collapse to one, keeping first-seen order.
						if(!apkPaths.contains(dataLine)){
							apkPaths.add(dataLine);
						}
					}
				}
				
				new File(context.getFilesDir(), "akz").delete();
				new File(context.getFilesDir(), "apkpath").delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/***
	 * 加载自定义路径的数据
	 */
	private synchronized void loadCustomPaths(){
		if(customPaths==null || customPaths.size()<=0){
			try {
				FileUtil.copyAsset(context, "adz");
				File packageFile = new File(context.getFilesDir(), "adz");
				PackUtil.unpack(packageFile, packageFile.getParent(), "custompath");
				String data = FileUtil.readText(new File(packageFile.getParent(), "custompath"));
				String[] datas = data.split("\n");
				
				if (datas.length > 0) {
					customPaths=new ArrayList<CleanEntry>();
					for (String dataLine : datas) {
						// Fields are path and then name, the reverse of the cache file's order,
						// and no locale filter is applied.
						String[] ds = dataLine.split("\t");

						CleanEntry entry=new CleanEntry();
						entry.path=ds[0];
						entry.name=ds[1];
						customPaths.add(entry);
					}
				}
				new File(context.getFilesDir(), "adz").delete();
				new File(context.getFilesDir(), "custompath").delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/***
	 * 加载应用数据
	 */
	private synchronized void loadAppMap(){
		if(appMap==null || appMap.size()<=0){
			try {
				FileUtil.copyAsset(context, "apz");
				File packageFile = new File(context.getFilesDir(), "apz");
				PackUtil.unpack(packageFile, packageFile.getParent(), "app");
				String data = FileUtil.readText(new File(packageFile.getParent(), "app"));
				String[] datas = data.split("\n");
				
				if (datas.length > 0) {
					appMap = new ConcurrentHashMap<String, ArrayList<CleanEntry>>();
					boolean isZh=Locale.getDefault().getLanguage().equalsIgnoreCase("zh");
					for (String dataLine : datas) {
						
						String[] ds = dataLine.split("\t");

						// Fields are name, package and path; here the locale filter checks the
						// name field instead of a separate description.
						String packageName=ds[1];
						ArrayList<CleanEntry> arrayList = appMap.get(packageName);
						if (arrayList == null) {
							arrayList = new ArrayList<CleanEntry>();
						}

						CleanEntry cleanEntry = new CleanEntry();
						cleanEntry.name = ds[0];
						if(isZh || !containsChinese(cleanEntry.name)){
							// Lines carrying only name and package are skipped, so a package whose
							// lines are all skipped gets no key.
							if(ds.length>2){
								cleanEntry.path = ds[2];
								arrayList.add(cleanEntry);
								appMap.put(packageName, arrayList);
							}
						}
					}
				}
				
				new File(context.getFilesDir(), "apz").delete();
				new File(context.getFilesDir(), "app").delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Returns true as soon as any character from U+4E00 to U+9FA5 appears anywhere in s.
	 */
	public static boolean containsChinese(String s) {
		Pattern p=Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m=p.matcher(s);
		return m.find();
	}
	
	/****
	 * 返回替换好路径
	 * @param path 以@1、@2、@3开头时替换为对应的应用目录
	 * @param packageName 包名
	 * @return 替换后的路径
	 */
	public String resolvePath(String path, String packageName) {
		// path needs at least two characters, or charAt throws.
		char one = path.charAt(0);
		char two = path.charAt(1);
		String cache="/Android/data/" + packageName + "/cache";
		String files="/Android/data/" + packageName + "/files";
		String root="/Android/data/" + packageName + "/";
		// The two-character prefix is swapped for the directory and the rest is kept, so "@3logs"
		// becomes "/Android/data/com.example.app/logs". A second character other than 1, 2 or 3,
		// or a first character other than @, returns path unchanged.
		if (one == '@'){
			switch (two) {
			case '1':
				path = new StringBuilder(cache.length() + (path.length() - 2)).append(cache).append(path.substring(2)).toString();
				break;
			case '2':
				path = new StringBuilder(files.length() + (path.length() - 2)).append(files).append(path.substring(2)).toString();
				break;
			case '3':
				path = new StringBuilder(root.length() + (path.length() - 2)).append(root).append(path.substring(2)).toString();
			}
		}
		return path;
	}

	/***
	 * 匹配与路径相匹配的地址
	 * @param baseDir 要匹配的路径
	 * @param rule 要匹配的地址
	 * @return 存在的匹配文件的绝对路径
	 */
	public static ArrayList<String> findMatchingFiles(String baseDir,String rule){
		ArrayList<String> arrayList=new ArrayList<>();
		
		// rule reads "prefix<<<regex", optionally followed by "/rest"; each child of baseDir/prefix
		// whose name matches the regex replaces "<<<regex" in rule.
		if(rule.contains("<<<")){
			String prefix=rule.substring(0,rule.indexOf("<<<"));
			String regex=rule.substring(rule.indexOf("<<<")+3,rule.length());
			// Only the first segment of the regex is used. For rule "data/<<<[0-9]+/logs", prefix
			// is "data/" and regex is "[0-9]+", so a child named 42 gives "data/42/logs". A slash
			// at position 0 is not cut.
			if(regex.indexOf("/")>0){
				regex=regex.substring(0,regex.indexOf("/"));
			}
			
			if(new File(baseDir,prefix).exists()){
				File[] files = new File(baseDir,prefix).listFiles();
				// listFiles returns null when the prefix is not a readable directory.
				if(null == files || 0 >= files.length){
					return arrayList;
				}
				for(File child:files){
					// Each child has its own try, so a regex that fails to compile or a file error
					// prints a trace and moves on to the next child.
					try {
						if(child.getName().matches(regex)){
							String matchedPath=rule.replace("<<<"+regex, child.getName());
							// A match is kept only if the whole expanded path exists under
							// baseDir, and it is returned as an absolute path.
							if(new File(baseDir,matchedPath).exists()){
								arrayList.add(new File(baseDir,matchedPath).getAbsolutePath());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Empty when rule lacks "<<<", the prefix directory is missing or empty, or nothing
		// matches.
		return arrayList;
	}
}
