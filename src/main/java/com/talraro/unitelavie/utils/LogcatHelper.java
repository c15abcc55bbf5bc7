/*
 * Copies this process's logcat output into a text file, but only when a marker file exists in a
 * fixed download folder. A lazily created singleton records the process id. start checks for the
 * marker, makes sure the log file exists, stops any earlier dumper and launches a new background
 * thread. That LogDumper thread runs a logcat command, keeps the lines that contain the pid text
 * and appends them to the file. When stop clears its running flag, the thread ends, destroys the
 * process and closes both streams.
 */
package com.talraro.unitelavie.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatHelper {

    private static final String TAG = "LogcatHelper";

    /**
     * volatile makes the double-checked lazy creation in getInstance publish a fully built
     * instance to other threads.
     */
    private static volatile LogcatHelper sInstance = null;
    private final int mPId;
    private LogDumper mLogDumper;

    private LogcatHelper() {
        // Process id, used as text to pick this app's lines out of the logcat output.
        mPId = android.os.Process.myPid();
    }

    public static LogcatHelper getInstance() {
        if (sInstance == null) {
            synchronized (LogcatHelper.class) {
                if (sInstance == null) {
                    sInstance = new LogcatHelper();
                }
            }
        }
        return sInstance;
    }

    public void start(Context context) {
        // The marker file acts as a switch: without it, start returns and nothing is logged.
        File modeFile = new File("/storage/emulated/0/Download/UniteLavie", "unite_lavie_log_mode");
        Log.i(TAG, "test mode file is exists is: " + modeFile.exists());
        try {
            if (!modeFile.exists()) {
                return;
            }

            File logFile = new File("/storage/emulated/0/Download/UniteLavie", "unitelavielog.txt");
            // True when the file already exists or is newly created; if creation fails or throws,
            // no dumper starts and the exception is swallowed.
            if (logFile.exists() || ( !logFile.exists() && logFile.createNewFile() )) {
                // A dumper from an earlier start is stopped first, so none is left unreachable.
                stop();
                mLogDumper = new LogDumper(String.valueOf(mPId), "/storage/emulated/0/Download/UniteLavie");
                mLogDumper.startLogs();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when no dumper is running; otherwise it only signals the thread, which finishes
     * on its own later.
     */
    public void stop() {
        if (mLogDumper != null) {
            mLogDumper.stopLogs();
            mLogDumper = null;
        }
    }

    private static class LogDumper extends Thread {
        private Process mLogcatProcess;
        private BufferedReader mReader = null;
        private volatile boolean mRunning;
        private final String mCommand, mPID;

        private FileOutputStream out = null;

        public LogDumper(String pid, String dir) {
            mPID = pid;

            try {
                // Opened in append mode, so each run adds to earlier logs; if it cannot be opened,
                // out stays null and the thread reads lines but writes nothing.
                out = new FileOutputStream(new File(dir, "unitelavielog.txt"), true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            mCommand = "logcat " + " | grep \"(" + mPID + ")\"";
        }

        //-- Start logging function
        public void startLogs() {
            mRunning = true;
            // Thread.start can be called only once, so each dumper runs one time and a restart
            // needs a new instance.
            start();
        }

        //-- Shut down the thread
        public void stopLogs() {
            // Only clears the flag; because readLine may block, the thread stops after the next
            // line arrives or the process ends.
            mRunning = false;
        }

        //-- Logging function
        @Override
        public void run() {
            try {
                mLogcatProcess = Runtime.getRuntime().exec(mCommand);
                mReader = new BufferedReader(new InputStreamReader(mLogcatProcess.getInputStream()), 1024);
                String line;
                while (mRunning && (line = mReader.readLine()) != null) {
                    // The flag is checked again after readLine returns, so a line that arrives
                    // after stop is not written.
                    if (!mRunning) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // This pid text check is what keeps only this process's lines in the file.
                    if (out != null && line.contains(mPID)) {
                        out.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs on every exit path: the logcat process is destroyed, and the reader
                // and the file stream are closed.
                if (mLogcatProcess != null) {
                    mLogcatProcess.destroy();
                    mLogcatProcess = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    out = null;
                }
            }
        }
    }
}
