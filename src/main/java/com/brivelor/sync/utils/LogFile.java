/*
 * Records how many TCP bytes the app's UID has sent and received, and appends those figures with a
 * timestamp to a log file in the app's external files directory. writeTrafficToLog drives the
 * flow: it refreshes the counters from per-UID files under /proc, builds a summary line, logs it
 * and passes it to writeLogToFile. The counters are static, so each call's "this round" figures
 * depend on the values left by the previous call. A counter that cannot be read counts as 0, and
 * if the log file cannot be reached, writeLogToFile returns null.
 */
package com.brivelor.sync.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple class to log the data transfer during the sync process
 */
public class LogFile {
    public final static String TAG = "LogFile";

    private final static String LOGFILE = "syncendlog.txt";

    private static long mTcpSnd = 0;
    private static long mTcpRcv = 0;
    private static long mBeforeTcpSnd = 0;
    private static long mBeforeTcpRcv = 0;

    public static void writeTrafficToLog(Context context) {
        // This snapshot is taken before getTcpTraffic overwrites the counters, so "this round" is
        // the change since the previous call. For example, 1000 bytes received then and 1500 now
        // gives 500. On the first call the previous value is 0, so the figure equals the raw
        // counter.
        long beforeRcv = mTcpRcv;
        long beforeSnd = mTcpSnd;

        StringBuilder sb = new StringBuilder();
        getTcpTraffic();
        sb.append("=============== Traffic data - ");
        // The totals are measured against the mBefore baselines, not against the previous call.
        sb.append("Total received: " + (mTcpRcv - mBeforeTcpRcv) + "; ");
        sb.append("Total send: " + (mTcpSnd - mBeforeTcpSnd) + "; ");
        sb.append("Received this round: " + (mTcpRcv - beforeRcv) + "; ");
        sb.append("Send this round: " + (mTcpSnd - beforeSnd) + "\n");
        Log.d(TAG, sb.toString());

        writeLogToFile(context, sb.toString());
    }

    private static void getTcpTraffic() {
        // Per-UID TCP byte counters exposed under /proc/uid_stat
        int myUid = android.os.Process.myUid();
        mTcpRcv = getNumberFromFilePath("/proc/uid_stat/" + myUid
                + "/tcp_rcv");
        mTcpSnd = getNumberFromFilePath("/proc/uid_stat/" + myUid
                + "/tcp_snd");
    }

    private static long getNumberFromFilePath(String filename) {
        RandomAccessFile raf = getFile(filename);
        if (null == raf) {
            return 0;
        }
        return getNumberFromFile(raf, filename);
    }

    private static File getLogDir(Context context) {
        File log = FileUtils.getExternalFilesDir(FileUtils.LOG_DIR, context);
        if (log == null) {
            return null;
        }
        if (!log.exists()) {
            boolean suc = log.mkdir();
            if (!suc) {
                Log.i(TAG, "Failed to create dir: " + log);
                return null;
            }
        }
        return log;
    }

    /**
     * A shared scratch buffer for parsing counters. getNumberFromFile is synchronized because
     * every call writes into it.
     */
    private final static byte[] buf = new byte[16];

    /**
     * Reads up to 16 bytes and parses the leading decimal digits, stopping at the first non-digit.
     * So "48213\n" yields 48213, and text that starts with a non-digit yields 0. A read or close
     * failure also returns 0.
     */
    private synchronized static long getNumberFromFile(RandomAccessFile raf,
                                                       String filename) {
        try {
            raf.read(buf);
            raf.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception getting TCP bytes from " + filename, e);
            return 0;
        } finally {
            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // Not much that can be done about it
                    Log.e(TAG, "Exception closing " + filename, e);
                }
            }
        }
        long num = 0;
        for (int i = 0; i < buf.length; i++) {
            if ((buf[i] >= '0') && (buf[i] <= '9')) {
                num *= 10;
                num += (buf[i] - '0');
            } else {
                break;
            }
        }
        return num;
    }

    /**
     * An unreadable or absent file returns null, which getNumberFromFilePath turns into a count of
     * 0.
     */
    private static RandomAccessFile getFile(String filename) {
        File f = new File(filename);
        if (!f.canRead()) {
            return null;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
        } catch (IOException ioe) {
            Log.e(TAG, "Exception opening TCP statistics file " + filename, ioe);
            return null;
        }
        return raf;
    }

    /**
     * For debug to write log to a file to sdcard
     *
     * @param context
     * @param msg
     * @return the log file, or null on failure
     */
    public static File writeLogToFile(Context context, String msg) {
        File log = createLogFile(context);
        if (null == log) {
            return null;
        }
        try {
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd-HH-mm-ss");
            String dateString = formatter.format(currentTime);

            // The true argument opens the file in append mode, so each entry is added after the
            // earlier ones instead of replacing the file.
            FileWriter writer = new FileWriter(log, true);
            try {
                writer.append(dateString);
                writer.append("\n");
                writer.append(msg);
                writer.append("\n\n\n");
            } finally {
                writer.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "failed to create Stream: " + e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "failed transferFrom/close: " + e);
            return null;
        }
        return log;
    }

    /**
     * Returns the File even when createNewFile fails, leaving the writer to open or create it.
     */
    private static File createLogFile(Context context) {
        File logDir = getLogDir(context);
        if ((null == logDir) || (false == logDir.isDirectory())) {
            return null;
        }
        File retval = new File(logDir, LOGFILE);
        if (!retval.exists()) {
            try {
                if (retval.createNewFile()) {}
            } catch (IOException e) {
                Log.e(TAG, "failed createNewFile", e);
            }
        }
        return retval;
    }

}
