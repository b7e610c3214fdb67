/*
 * Shell and process helpers: they run a command, scan ps output for process names or PIDs, kill
 * PIDs, and copy a raw resource to a file and mark it executable. isProcessRunning and
 * getProcessIds each start their own ps process and parse its lines by different rules. The first
 * matches a regex on the text after the state column; the second finds the PID column from the
 * header. getProcessIds returns the list form that killProcesses takes, and extractBinary reuses
 * execCommand for chmod.
 */
package com.talterel.clean.booster.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shell 工具类
 */
public class ProcessUtils {

    /**
     * 执行终端命令
     *
     * @param cmd
     */
    public static void execCommand(String cmd) {
        try {
            // Runtime.exec splits the string on whitespace and uses no shell, so pipes and quoting
            // are not interpreted. The process is neither waited for nor read.
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 进程是否运行
     *
     * @param packageName 进程名称
     * @return
     */
    public static boolean isProcessRunning(String packageName) {
        boolean isRunning = false;
        // Matches a number, then a one-letter state from D, N, R, S, T or Z set off by whitespace,
        // and captures everything after it as the name. For example, in "root 1234 1 1000 200
        // ffffffff 00000000 S com.example.app", group 2 is com.example.app.
        Pattern pattern = Pattern.compile("(\\d+).+?\\s+[DNRSTZ]\\s+(.+)$");
        // Only the keys are used, as a set of names. A name must match exactly, so a substring of
        // a name does not count.
        Map<String, String> processNames = new HashMap<String, String>();
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ps");
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = "";
            while ((str = br.readLine()) != null) {
                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    processNames.put(matcher.group(2), null);
                }
            }
            if (processNames.containsKey(packageName)) {
                isRunning = true;
            }
            br.close();
        } catch (IOException e) {
        } finally {
            // Ends ps on every path, a failed read too; destroy also closes the stream the reader
            // reads.
            if (null != p) {
                p.destroy();
            }
        }

        return isRunning;
    }

    /**
     * 通过 ps 命令获取名称中包含指定字符串的进程 PID 列表
     *
     * @param pkg
     */
    public static List<Integer> getProcessIds(String pkg) {
        // Reads the header line to find which whitespace-separated column is PID, defaulting to
        // column 1 if the header lacks PID or PPID. Every later line containing pkg anywhere adds
        // the token in that column. Because this is a substring test, pkg "com.a" also matches
        // lines for "com.ab".
        List<Integer> pids = new ArrayList<Integer>();
        Process p = null;
        BufferedReader reader = null;
        try {
            p = Runtime.getRuntime().exec("ps");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            int pidIndex = 1;
            String line = reader.readLine();
            if (line != null) {
                // Uppercasing lets the header match PID in either case; Locale.ENGLISH keeps the
                // conversion independent of the device language.
                line = line.toUpperCase(Locale.ENGLISH);
                // Requiring PPID as well confirms that this is a ps header. The token test is
                // exact, so PPID is never mistaken for PID: "USER PID PPID VSIZE RSS WCHAN PC
                // NAME" gives index 1.
                if (line.contains("PID") && line.contains("PPID")) {
                    StringTokenizer st = new StringTokenizer(line, " ", false);
                    int totalToken = st.countTokens();
                    for (int i = 0; i < totalToken; ++i) {
                        String token = st.nextToken();
                        if ("PID".equals(token)) {
                            pidIndex = i;
                            break;
                        }
                    }
                }
                // Reading resumes after the header, so the header itself is never matched against
                // pkg.
                while ((line = reader.readLine()) != null) {
                    if (line.contains(pkg)) {
                        StringTokenizer st = new StringTokenizer(line, " ", false);
                        int totalToken = st.countTokens();
                        for (int i = 0; i < totalToken; ++i) {
                            String token = st.nextToken();
                            if (i == pidIndex) {
                                pids.add(Integer.parseInt(token));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (null != p) {
                p.destroy();
            }
        }
        return pids;
    }

    /**
     * 杀进程
     */
    public static void killProcesses(List<Integer> pids) {
        for (Integer pid : pids) {
            // Sends a kill to each PID in list order; an empty list does nothing.
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * 从资源文件内复制程序到存储目录
     *
     * @param context
     * @param outFile
     * @param resourceID
     * @param override
     */
    public static void extractBinary(Context context, File outFile, int resourceID, boolean override) {
        // Copies only when the target is absent or override is set. Otherwise an existing file is
        // left untouched, even if its content differs from the resource.
        if (!outFile.exists() || override) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = context.getResources().openRawResource(resourceID);
                fos = new FileOutputStream(outFile);
                byte[] buf = new byte[1024];
                int len;
                // The > 0 test ends the loop when read returns -1 at the end of the stream.
                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                // Closing before chmod ensures every byte has been written out before the mode
                // changes. The finally block closes again, which does nothing more on an already
                // closed stream.
                fos.close();
                is.close();
                // Concatenating outFile inserts its path, so this runs chmod 755 on that path
                // through execCommand, without waiting for it to finish.
                execCommand("chmod 755 " + outFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes both streams when a read or write fails, too.
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
