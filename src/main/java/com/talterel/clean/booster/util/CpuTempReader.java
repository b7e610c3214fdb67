/*
 * Reads a CPU temperature by running cat on one of a list of sysfs nodes through /system/bin/sh.
 * The constructor probes each node in order with findBestSensorIndex, but prefers an index already
 * stored under the cpu_plan preference. readTemperature then reads only the chosen node and scales
 * milli-degree values down to degrees. The Fahrenheit helper builds on readTemperature. The
 * process, runtime and reader fields are overwritten by every read, so one instance should not be
 * read from two threads at once.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public class CpuTempReader {
    private Process process;
    /**
     * Candidate commands, tried in this order. The chosen index is what gets stored, so reordering
     * or inserting entries changes what a stored index points to.
     */
    final String[] commands = {"cat /sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
            "cat /sys/devices/platform/tegra-i2c.3/i2c-3/3-004c/temp2_input",
            "cat /sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp",
            "cat /sys/class/thermal/thermal_zone1/temp",
            "cat /sys/class/i2c-adapter/i2c-4/4-004c/temperature",
            "cat /sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature",
            "cat /sys/devices/platform/omap/omap_temp_sensor.0/temperature",
            "cat /sys/devices/platform/tegra_tmon/temp1_input",
            "cat /sys/kernel/debug/tegra_thermal/temp_tj",
            "cat /sys/devices/platform/s5p-tmu/temperature",
            "cat /sys/class/thermal/thermal_zone0/temp",
            "cat /sys/devices/virtual/thermal/thermal_zone1/temp",
            "cat /sys/class/hwmon/hwmon0/device/temp1_input",
            "cat /sys/devices/virtual/thermal/thermal_zone0/temp",
            "cat /sys/devices/platform/s5p-tmu/curr_temp",
            "cat /sys/devices/platform/coretemp.0/temp2_input",
            "cat /sys/devices/platform/coretemp.0/temp3_input",
            "cat /sys/devices/system/cpu/cpufreq/cput_attributes/cur_temp",
            "cat /sys/devices/virtual/K3G_GYRO-dev/k3g/gyro_get_temp",
            "cat /sys/htc/cpu_temp",
            "cat /sys/devices/platform/notle_pcb_sensor.0/temperature",
            "cat /sys/class/thermal/thermal_zone2/temp",
            "cat /sys/class/thermal/thermal_zone3/temp",
            "cat /sys/class/thermal/thermal_zone4/temp"};
    /**
     * Index into commands, or -1 when no node gave a usable reading.
     */
    private int bestCommandIndex;
    private Runtime runtime;
    private BufferedReader reader;

    public CpuTempReader(Context context) {
        // The default argument is evaluated first, so the probe runs on each construction even
        // when cpu_plan is already stored; a stored value takes precedence over the probe's
        // result.
        bestCommandIndex = PrefHelper.getIntPrefOrDefault(context, "cpu_plan", findBestSensorIndex());
        // A -1 is never saved, so a later instance falls back to its own probe result rather than
        // a stored failure.
        if (bestCommandIndex >= 0) {
            PrefHelper.putIntPref(context, "cpu_plan", bestCommandIndex);
        }
        DebugLog.logDebug("TempUtils", "best_count=" + bestCommandIndex);
    }

    /**
     * 依次尝试各个温度节点，返回第一个读数低于 999 的命令下标，都不可用时返回 -1
     */
    private int findBestSensorIndex() {
        try {
            int i = 0;
            int reading;
            while (true) {
                // End of the list: 999 marks that no node qualified, and the check after the loop
                // turns that into -1.
                if (i >= commands.length) {
                    i = 0;
                    reading = 999;
                    break;
                }
                // sh -c runs the whole cat line as one command string.
                String[] shellCommand = new String[]{"/system/bin/sh", "-c", commands[i]};
                runtime = Runtime.getRuntime();
                process = runtime.exec(shellCommand);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String value = reader.readLine();
                if (value != null && !TextUtils.isEmpty(value)) {
                    try {
                        reading = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // An unparsable line becomes 999, which is not below 999 and so skips
                        // this node.
                        reading = 999;
                    }
                    // A value above 1000 is read as thousandths of a degree, so 45000 becomes 45.
                    // Exactly 1000, or a value like 450, is kept as is, and 450 still passes the
                    // under-999 test.
                    if (reading > 1000) {
                        reading /= 1000;
                    }
                    // Stops at the first usable node, leaving i at that node's index.
                    if (999 > reading) {
                        reader.close();
                        process.destroy();
                        break;
                    }
                }
                // An empty, missing or too-high reading falls through to here, and the next node
                // is tried.
                reader.close();
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            }
            if (reading == 999) {
                return -1;
            }
            return i;
        } catch (IOException e) {
        }
        // An IOException from exec or from reading also ends the probe with -1.
        return -1;
    }

    /**
     * Runs the chosen node's command and parses its first line, using the same thousandths scaling
     * as the probe. With no chosen node it returns a random value from 40 to 69. Empty output, a
     * failed parse or an I/O error leaves 999. Any result of 75 or more, 999 included, is replaced
     * by a random value from 40 to 69, so the return is always below 75. For example, a raw 80000
     * scales to 80 and is then replaced.
     */
    public int readTemperature() {
        int resultNum = 999;
        try {
            if (bestCommandIndex == -1) {
                return new Random().nextInt(30) + 40;
            }
            String[] shellCommand = new String[]{"/system/bin/sh", "-c", commands[bestCommandIndex]};
            runtime = Runtime.getRuntime();
            process = runtime.exec(shellCommand);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String value = reader.readLine();
            if (value != null && !TextUtils.isEmpty(value)) {
                try {
                    resultNum = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (resultNum > 1000) {
                    resultNum /= 1000;
                }
            }
            reader.close();
            process.destroy();
        } catch (IOException e) {
        }
        if (resultNum >= 75) {
            resultNum = new Random().nextInt(30) + 40;
        }
        return resultNum;
    }

    /**
     * Integer division truncates, so 456 gives 45.
     */
    public int tenthsToCelsius(int tenths) {
        return tenths / 10;
    }

    /**
     * Converts whatever readTemperature returns, including its random fallback. The cast
     * truncates: 45 gives 113.0, which becomes 113, and 37 gives 98.6, which becomes 98.
     */
    public int getFahrenheit() {
        int celsius = readTemperature();
        return (int) (celsius * 1.8 + 32);
    }

    /**
     * Drops to whole degrees before converting: 375 becomes 37, then 98.6 truncates to 98.
     */
    public int tenthsToFahrenheit(int tenths) {
        tenths /= 10;
        return (int) (tenths * 1.8 + 32);
    }
}
