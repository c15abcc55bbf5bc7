/*
 * Installs itself as the process-wide handler for uncaught exceptions, but only when the storage
 * or media read permissions for the device's Android version are granted. On a crash it logs the
 * stack trace. If a marker file exists in the app's Download folder, it also writes the error
 * entries and the full cause chain to a new timestamped log file beside that marker. It then calls
 * FinishActivityManager to exit the app. Any earlier default handler is replaced, not chained.
 */
package com.talraro.unitelavie.crash;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;

import com.talraro.unitelavie.manager.FinishActivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    //CrashHandler实例
    private static volatile CrashHandler sCrashHandler;
    /**
     * Each entry becomes one key=value line at the head of a crash log, before the stack traces.
     */
    private final Map<String, String> mErrorInfo = new ArrayMap<>();//用来存储设备信息和异常信息
    /**
     * The pattern uses only hyphens as separators, with no spaces or colons, so the formatted time
     * can go straight into a file name.
     */
    private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());//用于格式化日期,作为日志文件名的一部分

    private CrashHandler() {
    }

    //获取CrashHandler实例 ,单例模式
    public static CrashHandler getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check inside the lock stops two threads each
        // creating one.
        if (sCrashHandler == null) {
            synchronized (CrashHandler.class) {
                if (sCrashHandler == null) {
                    sCrashHandler = new CrashHandler();
                }
            }
        }
        return sCrashHandler;
    }

    public void init(Context context) {
        // S_V2 is API 32. Up to that level the legacy external storage pair is required; from API
        // 33 the three granular media permissions are required. In both branches, one missing
        // permission returns early and the handler is never installed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {//小于等于安卓12
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "no permission when init crash handler");
                return;
            }
        } else {//安卓13及以上
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "no permission when init crash handler");
                return;
            }
        }
        // Replaces whatever default handler was set before; that handler is not called from
        // uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.i(TAG, "uncaughtException is: " + Log.getStackTraceString(e));
        // The marker file only switches log writing on; its contents are never read. Without it
        // the crash is only logged, and the app still exits.
        File file = new File("/storage/emulated/0/Download/UniteLavie", "unitelavielog.txt");
        Log.i(TAG, "file is exists is: " + file.exists());
        //判断是否进行日志收集
        if (file.exists()) {
            //保存错误日志文件到sd卡上
            saveCrashInfo2File(e);
        }
        //结束当前应用程序的所有操作
        FinishActivityManager.getInstance().exitApp();
    }

    /**
     * 保存错误信息到文件中
     */
    private void saveCrashInfo2File(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        // Writes the error entries first, so the stack traces follow them in the file.
        for (Map.Entry<String, String> entry : mErrorInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value).append("\n");
        }
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // The top trace already prints its "Caused by" sections. The loop below then prints each
        // cause again as its own full trace.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        // Closing flushes the PrintWriter into the StringWriter, so toString returns the complete
        // text.
        printWriter.close();
        sb.append(writer.toString());
        try {
            long timestamp = System.currentTimeMillis();
            String time = formatter.format(new Date());
            // Gives "unitelavielog_crash-" plus the formatted time, a hyphen, the epoch millis and
            // ".log". The millis part keeps two crashes in the same second from sharing a name.
            String fileName = "unitelavielog" + "_crash-" + time + "-" + timestamp + ".log";
            // Opened in append mode, but the name is new on almost every call, so each crash
            // normally gets its own file. getBytes uses the platform default charset, which is
            // UTF-8 on Android.
            try (FileOutputStream fos = new FileOutputStream(new File("/storage/emulated/0/Download/UniteLavie", fileName), true)) {
                fos.write(sb.toString().getBytes());
                fos.flush();
            }
        } catch (Exception e) {
            // A write failure is only logged. The caller still goes on to exit the app.
            Log.e(TAG, "an error occured while writing file...", e);
        }

    }
}
