/*
 * Turns byte counts into short text using 1024-based units, and compares two counts by how they
 * would be displayed. Each method builds its own DecimalFormat, so calls share no state. The GB,
 * MB, KB and B tiers are chosen by strict greater-than tests, and formatSize, formatSizeShort and
 * isSameDisplaySize each repeat the same tier logic.
 */
package com.talterel.clean.booster.util;

import java.text.DecimalFormat;

public class FileSizeUtils {

    /**
     * Picks the largest unit the value exceeds. KB values use integer division, so 1536 bytes
     * shows as 1.0, not 1.5. Exactly 1024 bytes is not above 1024, so it stays in bytes.
     */
    public static String formatSize(long size) {
        String formatted = null;
        DecimalFormat format = new DecimalFormat("#0.0");
        String gb = "##GB";
        String mb = "##MB";
        String kb = "##KB";
        String b = "##B";
        // 1024 * 1024 * 1024 is 1073741824, which fits in an int; comparing it with the long size
        // widens it without overflow.
        if (size > 1024 * 1024 * 1024) {
            // Dividing by a float keeps the fraction: 1610612736 bytes is 1.5 GB.
            float sizeGb = size / (1024f * 1024 * 1024);
            formatted = format.format(sizeGb) + gb;
        } else if (size > 1024 * 1024) {
            float sizeMb = size / (1024f * 1024);
            formatted = format.format(sizeMb) + mb;
        } else if (size > 1024) {
            long sizeKb = size / 1024;
            formatted = format.format(sizeKb) + kb;
        } else {
            formatted = format.format(size) + b;
        }
        return formatted;
    }

    /**
     * Always uses MB with no decimals. DecimalFormat rounds half-even, so 1572864 bytes (1.5 MB)
     * shows as 2, and 2.5 MB also shows as 2.
     */
    public static String formatSizeMb(long size) {
        String formatted = null;
        DecimalFormat format = new DecimalFormat("#0");
        String mb = "##MB";
        float sizeMb = size / (1024f * 1024);
        formatted = format.format(sizeMb) + mb;
        return formatted;
    }

    /**
     * Same tiers and rounding as formatSize, with bare unit suffixes.
     */
    public static String formatSizeShort(long size) {
        String formatted = null;
        DecimalFormat format = new DecimalFormat("#0.0");
        String gb = "GB";
        String mb = "MB";
        String kb = "KB";
        String b = "B";
        if (size > 1024 * 1024 * 1024) {
            float sizeGb = size / (1024f * 1024 * 1024);
            formatted = format.format(sizeGb) + gb;
        } else if (size > 1024 * 1024) {
            float sizeMb = size / (1024f * 1024);
            formatted = format.format(sizeMb) + mb;
        } else if (size > 1024) {
            long sizeKb = size / 1024;
            formatted = format.format(sizeKb) + kb;
        } else {
            formatted = format.format(size) + b;
        }
        return formatted;
    }

    /**
     * Formats both sizes with the tier rules above, drops the fractional part and compares the
     * whole numbers; only the numbers are compared, not the units. For example, 1.3 MB and 1.4 MB
     * both leave 1 and return true. Rounding happens before the cut, so 1.96 becomes 2.0 and
     * matches 2.04.
     */
    public static boolean isSameDisplaySize(long size1, long size2) {
        String formatted1 = null;
        String formatted2 = null;
        DecimalFormat format = new DecimalFormat("#0.0");
        if (size1 > 1024 * 1024 * 1024) {
            float sizeGb = size1 / (1024f * 1024 * 1024);
            formatted1 = format.format(sizeGb);
        } else if (size1 > 1024 * 1024) {
            float sizeMb = size1 / (1024f * 1024);
            formatted1 = format.format(sizeMb);
        } else if (size1 > 1024) {
            long sizeKb = size1 / 1024;
            formatted1 = format.format(sizeKb);
        } else {
            formatted1 = format.format(size1);
        }
        if (size2 > 1024 * 1024 * 1024) {
            float sizeGb = size2 / (1024f * 1024 * 1024);
            formatted2 = format.format(sizeGb);
        } else if (size2 > 1024 * 1024) {
            float sizeMb = size2 / (1024f * 1024);
            formatted2 = format.format(sizeMb);
        } else if (size2 > 1024) {
            long sizeKb = size2 / 1024;
            formatted2 = format.format(sizeKb);
        } else {
            formatted2 = format.format(size2);
        }
        // The #0.0 pattern always ends in a separator and one digit, so cutting two characters
        // leaves the integer part.
        formatted1 = formatted1.substring(0, formatted1.length() - 2);
        formatted2 = formatted2.substring(0, formatted2.length() - 2);
        int int1 = Integer.parseInt(formatted1);
        int int2 = Integer.parseInt(formatted2);
        if (int1 == int2) {
            return true;
        }
        return false;
    }

    /*#0.00 保留两位小数*/
    public static String formatSizeGb(long size) {
        String formatted = null;
        DecimalFormat format = new DecimalFormat("#0.00");
        formatted = format.format(size / 1024f) + "GB";
        return formatted;
    }

    /**
     * Scales by ten, rounds half up to an int, then scales back: 2.36f becomes 23.6, then 24, then
     * 2.4.
     */
    public static float roundToOneDecimal(float f) {
        return Math.round(f * 10) / (float) 10;
    }
}
