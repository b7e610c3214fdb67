/*
 * Gathers hardware facts as ready-made display strings: CPU frequencies, core count and hardware
 * name from /proc and /sys, the memory total through BoostHelper, storage sizes from StatFs, and
 * the screen size. getCpuCoreCount decides how many per-core frequency files getCpuFrequencies
 * reads. getCpuSummary combines the hardware name, the core count and the GHz value. The file
 * readers fall back to a fixed value such as the stopped string, "0", "" or 1 when a file cannot
 * be opened.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.Display;
import android.view.WindowManager;

import com.talterel.clean.booster.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Device info helper class
 *
 */
public class DeviceInfo {

    /**
     * Returns one label per core in index order, cpu0 first, sized from getCpuCoreCount; each
     * value is also printed to standard output.
     */
    public static ArrayList<String> getCpuFrequencies(Context context) {
        int cores = getCpuCoreCount();
        String freqData[] = new String[cores];
        for (int i = 0; i < cores; i++) {
            String freq = readCpuFrequency(context, i);
            freqData[i] = freq;
            System.out.println(i + "  : " + freq);
        }

        ArrayList<String> result = new ArrayList<String>();
        for (String freq: freqData) {
            result.add(freq);
        }

        return result;
    }

    private static String readCpuFrequency(Context context, int cpuIdx) {
        String freqValue;
        // scaling_cur_freq holds the current frequency in kHz; integer division by 1000 gives MHz,
        // so 1804800 becomes 1804MHz.
        String path = "/sys/devices/system/cpu/cpu" + cpuIdx + "/cpufreq/scaling_cur_freq";
        try {
            File file = new File(path);
            // A core counted by getCpuCoreCount may have no cpufreq file; that case, like a read
            // error, yields the stopped string.
            if (!file.exists()) {
                freqValue = context.getString(R.string.stopped);
            } else {
                FileReader fr = new FileReader(path);
                BufferedReader reader = new BufferedReader(fr);
                String line = reader.readLine();
                reader.close();
                long frequency = Long.parseLong(line.trim());
                frequency = frequency / 1000;
                freqValue = String.valueOf(frequency) + "MHz";
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            freqValue = context.getString(R.string.stopped);
        } catch (IOException e) {
            e.printStackTrace();
            freqValue = context.getString(R.string.stopped);
        }
        return freqValue;
    }

    /**
     * Reads cpu0's minimum frequency in kHz and returns whole MHz, e.g. 300000 gives 300MHz;
     * returns "0", with no unit, when the file cannot be opened.
     */
    public static String getCpuMinFreq() {
        File cpuMinFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");

        FileInputStream fstream;
        try {
            fstream = new FileInputStream(cpuMinFreq);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "0";
        }
        InputStreamReader inputStreamReader = new InputStreamReader(fstream);
        BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
        String result="";
        try{
            String line;
            // All lines are joined with no separator, so the file must hold a single number for
            // parseInt below.
            while ((line = reader.readLine()) != null) {
                result = result + line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        int freqMhz = Integer.parseInt(result) / 1000;
        return String.valueOf(freqMhz) + "MHz";
    }

    /**
     * Same read as getCpuMinFreq for cpu0's maximum, e.g. 2208000 gives 2208MHz.
     */
    public static String getCpuMaxFreq() {
        File cpuMaxFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");

        FileInputStream fstream;
        try {
            fstream = new FileInputStream(cpuMaxFreq);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "0";
        }
        InputStreamReader inputStreamReader = new InputStreamReader(fstream);
        BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
        String result="";
        try{
            String line;
            while ((line = reader.readLine()) != null) {
                result = result + line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        int freqMhz = Integer.parseInt(result) / 1000;
        return String.valueOf(freqMhz) + "MHz";
    }

    /**
     * Returns the user-visible release string, such as 9.
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Width then height of the default display in pixels, e.g. 1080x1920.
     */
    public static String getScreenResolution(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return String.valueOf(display.getWidth()) + "x" + String.valueOf(display.getHeight());
    }

    /**
     * Joins the hardware name, a newline, the core count followed by the cores string, and the GHz
     * value, e.g. a hardware line, then 8 plus the cores text plus 2.208GHz.
     */
    public static String getCpuSummary(Context c) {
        return getCpuHardware() + "\n" + getCpuCoreCount() + c.getString(R.string.cores) + getCpuMaxFreqGHz();
    }

    /**
     * Formats the /proc/meminfo total from BoostHelper.getTotalMemory; a failed read shows a zero
     * size.
     */
    public static String getTotalMemoryText(Context c) {
        long total = BoostHelper.getTotalMemory();
        return Formatter.formatFileSize(c, total);
    }

    public static String getStorageSummary(Context c) {
        long internal = getInternalStorageSize();
        long sdCard = getExternalStorageSize();

        // Equal totals are shown as a single internal line; an unmounted card gives 0, and so a
        // second line with a zero size.
        if (sdCard == internal) {
            return c.getString(R.string.internal_size) + Formatter.formatFileSize(c, sdCard);
        }

        return c.getString(R.string.internal_size) + Formatter.formatFileSize(c, internal) + "\n" +
                c.getString(R.string.sdcard_size) + Formatter.formatFileSize(c, sdCard);
    }

    /**
     * Total capacity of the data partition, computed as block count times block size, e.g. 1000000
     * blocks of 4096 bytes give 4096000000 bytes; free space is not considered.
     */
    private static long getInternalStorageSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();

        return totalBlocks * blockSize;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or removed media count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns 0 unless external storage is mounted read-write.
     */
    private static long getExternalStorageSize() {
        long result = 0;
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();

            result = totalBlocks * blockSize;
        }
        return result;
    }

    /**
     * Scans /proc/cpuinfo for the first line that splits on colons into exactly two parts with
     * Hardware in the key, e.g. "Hardware : board-x" gives "board-x". Returns "" when no line
     * matches or reading fails; the finally block still closes the streams after the early return.
     */
    public static String getCpuHardware() {
        FileInputStream fstream = null;
        BufferedReader reader = null;

        try {
            fstream = new FileInputStream("/proc/cpuinfo");
            InputStreamReader in = new InputStreamReader(fstream);
            reader = new BufferedReader(in, 1024);
            String line;

            while ((line = reader.readLine()) != null) {
                String values[] = line.split(":");
                if (values != null && values.length == 2) {
                    if (values[0].contains("Hardware")) {
                        return values[1].trim();
                    }
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            if (fstream != null) {
                try {
                    fstream.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return "";
    }

    /**
     * Same read as getCpuMaxFreq, in GHz, e.g. 2208000 gives "2.208GHz". Returns "0" when the file
     * cannot be opened.
     */
    private static String getCpuMaxFreqGHz() {
        File cpuMaxFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");

        FileInputStream fstream;
        try {
            fstream = new FileInputStream(cpuMaxFreq);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "0";
        }
        InputStreamReader inputStreamReader = new InputStreamReader(fstream);
        BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
        String result="";
        try{
            String line;
            while ((line = reader.readLine()) != null) {
                result = result + line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Float division keeps the fraction; the printed digits follow Float.toString.
        float freqGhz = Integer.parseInt(result) / 1000000f;
        return String.valueOf(freqGhz) + "GHz";
    }

    public static int getCpuCoreCount() {
        class CpuCoreFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Pattern.matches needs the whole name to match, so cpu0, cpu1, ... count and
                // entries such as cpufreq or cpuidle do not.
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        // listFiles gives null when the directory cannot be listed; the NullPointerException from
        // files.length then lands in the catch, which answers 1.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuCoreFilter());

            // Return the number of cores (virtual CPU devices)
            return files.length;

        } catch(Exception e) {
            e.printStackTrace();
            // Default to return 1 core
            return 1;
        }
    }

}
