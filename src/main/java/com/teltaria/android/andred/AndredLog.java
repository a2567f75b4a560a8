/*
 * Static debug logger with stopwatch reporting. v, fin and fout each build one line under the
 * msgBuf lock: a timestamp, a tag, the arguments and the caller's class#method:line. They pass
 * that line to innner_v, which drops it unless enable is set and otherwise writes it to logcat,
 * and also to the log file when a writer is open. The report helpers log stopwatch reports at info
 * level whatever enable holds.
 */
package com.teltaria.android.andred;

import android.util.Log;

import com.teltaria.android.andred.util.IOUtils;
import com.teltaria.android.andred.util.StopWatch;
import com.teltaria.android.andred.util.StopWatchManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;

public class AndredLog {

    /**
     * Keys for StopWatchManager.getStopWatch. The register keys time IRecordChangeLogger's native
     * calls, and WATCH_DRIVE and WATCH_COMM back getMainStopWatch and getCommStopWatch.
     */
    public static final String WATCH_DRIVE = "PFSEngine.drive";
    public static final String WATCH_REGISTERADDRECORD = "PFSEngine.registerAddRecord";
    public static final String WATCH_REGISTERADDRECORDS = "PFSEngine.registerAddRecords";
    public static final String WATCH_REGISTERREPLACERECORD = "PFSEngine.registerReplaceRecord";
    public static final String WATCH_REGISTERREPLACERECORDS = "PFSEngine.registerReplaceRecords";
    public static final String WATCH_REGISTERDELETERECORD = "PFSEngine.registerDeleteRecord";
    public static final String WATCH_REGISTERDELETERECORDS = "PFSEngine.registerDeleteRecords";
    public static final String WATCH_COMM = "Client.Communication";

    public static final String TAG = "andred";
    private static PrintWriter mPrintWriter = null;
    /**
     * Public, so assigning it directly skips the close and open that setEnable performs.
     */
    public static boolean enable = false;

    public static boolean isEnable() {
        return enable;
    }

    public static void setEnable(boolean src) {
        // Closing first lets the close marker pass innner_v's enable check under the old value.
        // Open then runs under the new value and returns at once if it is false.
        close();
        enable = src;
        open();
    }

    private static void innner_v(String msg) {
        // Exceptions from logcat or the writer are swallowed, so a logging call returns normally.
        try {
            if (!enable) {
                return;
            }

            Log.v(TAG, msg);
            if (mPrintWriter != null) {
                mPrintWriter.println(msg);
                mPrintWriter.flush();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shared scratch buffer and lock for v, fin and fout. It is emptied after each message, so
     * only one message is built in it at a time.
     */
    private static StringBuilder msgBuf = new StringBuilder();

    public static void v(String msg) {
        synchronized (msgBuf) {
            appendDate(msgBuf);
            msgBuf.append("[VVVVV]");
            appendArgs(msgBuf, msg);
            // Depth 2 selects the caller of v; calling appendStackTrace through another helper
            // would shift the reported frame by one.
            appendStackTrace(msgBuf, 2);
            innner_v(msgBuf.toString());
            msgBuf.delete(0, msgBuf.length());
        }
    }

    public static void fin(Object... args) {
        synchronized (msgBuf) {
            appendDate(msgBuf);
            msgBuf.append("[ENTER]");
            appendArgs(msgBuf, args);
            appendStackTrace(msgBuf, 2);
            innner_v(msgBuf.toString());
            msgBuf.delete(0, msgBuf.length());
        }
    }

    public static void fout(Object... args) {
        synchronized (msgBuf) {
            appendDate(msgBuf);
            msgBuf.append("[LEAVE]");
            appendArgs(msgBuf, args);
            appendStackTrace(msgBuf, 2);
            innner_v(msgBuf.toString());
            msgBuf.delete(0, msgBuf.length());
        }
    }

    /**
     * Left-pads n with zeros to at least w digits: n=7 with w=3 gives "007", while a wider value
     * such as 12345 with w=4 is written whole.
     */
    private static void append_0d(StringBuilder s, int n, int w) {
        String ns = Integer.toString(n);
        for (int i = ns.length(); i < w; ++i)
            s.append('0');
        s.append(ns);
    }

    /**
     * Shared Calendar mutated on every timestamp. It is only reached through appendDate from v,
     * fin and fout, each of which holds the msgBuf lock.
     */
    private static Calendar calendar = Calendar.getInstance();

    private static void appendNow(StringBuilder s) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        append_0d(s, calendar.get(Calendar.YEAR), 4);
        // Calendar.MONTH is zero-based, so March, returned as 2, is written as "03".
        append_0d(s, calendar.get(Calendar.MONTH) + 1, 2);
        append_0d(s, calendar.get(Calendar.DAY_OF_MONTH), 2);
        s.append('T');
        append_0d(s, calendar.get(Calendar.HOUR_OF_DAY), 2);
        append_0d(s, calendar.get(Calendar.MINUTE), 2);
        append_0d(s, calendar.get(Calendar.SECOND), 2);
        s.append('.');
        append_0d(s, calendar.get(Calendar.MILLISECOND), 3);
    }

    private static void appendDate(StringBuilder s) {
        s.append('[');
        appendNow(s);
        s.append(']');
    }

    /**
     * Writes each argument as SimpleName=toString(), comma-separated; for example, fin(5, true)
     * gives "[Integer=5,Boolean=true]". Null elements become "(null)", and a null array or no
     * arguments gives "[]". Arrays print their type name and identity hash, not their elements.
     */
    private static void appendArgs(StringBuilder s, Object... args) {
        s.append('[');
        int num = 0;
        if (args != null)
            num = args.length;
        for (int i = 0; i < num; ++i) {
            if (i > 0)
                s.append(',');
            Object o = args[i];
            if (o == null) {
                s.append("(null)");
            } else {
                s.append(o.getClass().getSimpleName());
                s.append('=');
                s.append(o.toString());
            }
        }
        s.append(']');
    }

    private static void appendStackTrace(StringBuilder s, int target) {
        // stack[0] is this method, stack[1] the logging method, stack[2] its caller
        Throwable t = new Throwable();
        StackTraceElement[] stack = t.getStackTrace();
        if (target < 0)
            return;
        if (target >= stack.length)
            return;
        StackTraceElement ste = stack[target];
        s.append('[');
        s.append(ste.getClassName());
        s.append('#');
        s.append(ste.getMethodName());
        s.append(':');
        s.append(ste.getLineNumber());
        s.append(']');
    }

    public static void open() {
        if (mPrintWriter != null)
            return;
        if (!enable)
            return;

        File logFile = null;
        if (logFile == null)
            return;

        if (!IOUtils.makeDirs(logFile.getParentFile()))
            return;

        try {
            // Opens in append mode, so earlier content in the file is kept across opens.
            mPrintWriter = new PrintWriter(new FileOutputStream(
                    logFile, true));

            innner_v("-------- open log file ------------");
        } catch (Exception e) {
            Log.e(TAG, "FAILED open log: " + logFile.getPath());
            mPrintWriter = null;
        }
    }

    public static void close() {
        try {
            // close()とopen()の間はenableの変化にかかわらず反映される。
            if (mPrintWriter != null) {
                innner_v("-------- close log file ------------");
                mPrintWriter.close();
                mPrintWriter = null;
            }
        } catch (Exception e) {
        }
    }

    public static StopWatch getMainStopWatch() {
        return StopWatchManager.getStopWatch(WATCH_DRIVE);
    }

    public static StopWatch getCommStopWatch() {
        return StopWatchManager.getStopWatch(WATCH_COMM);
    }

    public static void logAllStopWatches() {
        for (StopWatch w : StopWatchManager.allStopWatches()) {
            String s = w.toReportString();
            Log.i(TAG, s);
        }
    }

    /**
     * Logs at info level even when enable is false; IRecordChangeLogger calls it after every timed
     * native call.
     */
    public static void logStopWatch(StopWatch w) {
        String s = w.toReportString();
        Log.i(TAG, s);
    }


}
