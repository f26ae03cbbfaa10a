/*
 * Collects a crash report when an uncaught exception reaches the single shared handler. It shows a
 * toast on its own looper thread and, when external storage is mounted, appends app and device
 * details plus the stack trace to a log file in the cache directory. It then sends the trace
 * through the crash-report library and may open a dialog activity with the collected text. The
 * same details are written twice in parallel: to the file through a PrintWriter and into
 * reportBuilder for the dialog. After handling, uncaughtException waits three seconds and kills
 * the process.
 */
package com.obmeren.common.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashreport.core.Reporter;
import com.crashreport.core.internal.ContextHolder;
import com.crashreport.core.internal.DebugLog;
import com.crashreport.core.internal.ErrorReporter;
import com.crashreport.core.internal.ThrowableUtils;
import com.google.zxing.client.android.CrashDialogActivity;
import com.obmeren.common.config.remote.RemoteConfigManager;
import com.obmeren.intent.IntentUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Set by the caller before any crash, since nothing in this class assigns it; the toast, file
     * paths, reporter and dialog all use it, and reporting is skipped when it is null.
     */
    public Context appContext;
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one handler.
     */
    private static CrashHandler instance = new CrashHandler();

    /**
     * Text of the current report for the crash dialog; it is assigned only on the mounted-storage
     * path, so it stays null on a first crash without storage and the dialog is then skipped.
     */
    private StringBuilder reportBuilder;
    /**
     * Assigned by the caller, usually with the previous default handler; it is used only when
     * handleException returns false.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // handleException returns false only for a null throwable, so defaultHandler is used
            // only then. An IOException from opening the log file skips both branches, and the
            // process is killed in its catch.
            boolean handled = handleException(throwable);
            if (!handled && defaultHandler != null) {
                // 如果用户没有处理则让系统默认的异常处理器来处理
                defaultHandler.uncaughtException(thread, throwable);
            } else {
                try {
                    // 结束应用进程
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Log.e("CrashHandler", e.getMessage());
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (IOException e) {
            e.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // Reached after defaultHandler returns, or if the process has not yet ended after
        // killProcess.
        throwable.printStackTrace();
    }

    private boolean handleException(Throwable throwable) throws IOException {
        if (throwable == null) {
            return false;
        }
        // Toast needs a Looper on the calling thread, so this thread prepares one and blocks in
        // loop to keep the toast alive while the report is written here.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(appContext,
                        "Sorry, the program is abnormal and is collecting logs that are about to exit", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dir = new File(IntentUtils.getCacheDirPath(this.appContext) + "/crash");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            long timeMillis = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strDate = dateFormat.format(new Date(timeMillis));

            File logFile = new File(IntentUtils.getCacheDirPath(this.appContext) + "/crash_crash.log");
            FileWriter writer;
            // The size is checked before writing: a 600000-byte file exceeds 512000 bytes and is
            // truncated, while a 100000-byte file is appended to, so one report can push the file
            // past the limit.
            if (logFile.length() > 500 * 1024) {
                writer = new FileWriter(logFile, false);
            } else {
                writer = new FileWriter(logFile, true);
            }
            // Recreated on each call so the dialog shows only this crash.
            reportBuilder = new StringBuilder();
            try {
                PrintWriter pw = new PrintWriter(
                        new BufferedWriter(writer));
                pw.println(strDate);
                reportBuilder.append(strDate).append("\n");

                // A missing package only skips the version line, and the rest of the report is
                // still written.
                PackageManager pm = appContext.getPackageManager();
                try {
                    PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                    pw.print("App Version: ");
                    pw.print("".toUpperCase());
                    pw.print("_V");
                    pw.print(pi.versionName);
                    pw.println();
                    reportBuilder.append("App Version: ").append(
                            "".toUpperCase()).append("_V").append(
                            pi.versionName).append("\n");

                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("CrashHandler", "NameNotFoundException");
                }

                pw.print("OS Version: ");
                pw.print(Build.VERSION.RELEASE);
                pw.print("_");
                pw.println(Build.VERSION.SDK_INT);
                pw.print("Vendor: ");
                pw.println(Build.MANUFACTURER);
                pw.print("Model: ");
                pw.println(Build.MODEL);
                pw.print("CPU ABI: ");
                pw.println(Build.CPU_ABI);
                reportBuilder.append("OS Version: ").append(
                        Build.VERSION.RELEASE).append("_").append(
                        Build.VERSION.SDK_INT).append("\n");
                reportBuilder.append("Vendor: ").append(
                        Build.MANUFACTURER)
                        .append("\n");
                reportBuilder.append("Model: ").append(Build.MODEL).append("\n");
                reportBuilder.append("CPU ABI: ").append(
                        Build.CPU_ABI).append("\n");
                // Blank line separating device details from the stack trace in the file.
                pw.println();

                throwable.printStackTrace(pw);
                pw.println();
                pw.print("================================================");
                pw.println();
                // Closing flushes the BufferedWriter, so nothing printed above reaches the file
                // before this line.
                pw.close();

                // The trace is printed a second time into a StringWriter because pw sent its copy
                // only to the file.
                StringWriter sw = new StringWriter();

                PrintWriter tracePrinter = new PrintWriter(sw);
                throwable.printStackTrace(tracePrinter);
                tracePrinter.close();
                reportBuilder.append(sw.toString()).append("\n");
            } catch (Exception e) {
                Log.e("CrashHandler", "dump crash info failed");
            }
        } else {
            Log.w("CrashHandler", "sdcard unmounted,skip dump exception");

        }

        // report the crash through the error reporter
        final Context context = this.appContext;
        // Reporting runs even when storage was unmounted, since it needs only the throwable.
        final Reporter reporter = Reporter.ReporterHolder.getInstance();
        final Throwable e = throwable;
        if (context != null && e != null) {
            try {
                Context reporterContext = reporter.context;
                String data = ThrowableUtils.getStackTraceString(e);
                if (!TextUtils.isEmpty(data)) {
                    if (reporterContext == null) {
                        DebugLog.warn("unexpected null context in reportError");
                    } else {
                        try {
                            // Re-initialises the reporter unless it is both initialized and
                            // started, using the reporter's own context rather than appContext.
                            if (!reporter.initialized || !reporter.started) {
                                reporter.init(reporterContext);
                            }
                            final JSONObject jsonData = new JSONObject();
                            jsonData.put("ts", System.currentTimeMillis());
                            jsonData.put("error_source", 2);
                            jsonData.put("context", data);
                            ErrorReporter.init(reporter.context);
                            ErrorReporter.report(ContextHolder.get(), jsonData.toString(), 2);
                        } catch (Throwable t) {
                            if (DebugLog.enabled) {
                                DebugLog.log(t);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                if (DebugLog.enabled) {
                    DebugLog.log(t);
                }
            }
        }


        // The dialog needs three things: the remote flag set to true, the user preference (default
        // true) not turned off, and a non-null reportBuilder.
        boolean enableCrashDialog = RemoteConfigManager.getInstance().remoteConfig.getBoolean("bool_enable_crash_dialog",
                "configns:firebase");
        if (enableCrashDialog
                && PreferenceManager.getDefaultSharedPreferences(appContext)
                .getBoolean("pref_is_show_crash_dialog", true)
                && reportBuilder != null) {
            CrashDialogActivity.start(appContext, reportBuilder.toString());
        }

        // Returning true sends uncaughtException into its sleep-and-kill branch even when file
        // writing or reporting failed.
        return true;
    }


}
