/*
 * Singleton that saves two records, the local machine info and the group info, each in its own
 * JSON file named by a Constants entry. The public methods form a get, update and delete trio per
 * record. They pass their work to the private read, write and delete methods, which find the file
 * through getConfigFile using the application context. The public methods synchronize on the
 * single instance, so reads and writes from different threads run one at a time.
 */
package com.talraro.unitelavie.utils;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.UniteLAVIEApplication;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.MachineInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saves the local machine record and the group as JSON files under
 * files/{@link Constants#RELATIVE_PATH_CONFIG} of the app's private storage. A missing or unreadable
 * file reads as null. All methods are synchronized, so a read never sees a half-written file from
 * this process.
 */
public class ConfigHelper {
    private static final String TAG = "ConfigHelper";

    /**
     * Volatile, so the double-checked creation in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ConfigHelper sInstance;

    private ConfigHelper() {
    }

    public static ConfigHelper getInstance() {
        // The unlocked check skips locking once the instance exists. The second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (sInstance == null) {
            synchronized (ConfigHelper.class) {
                if (sInstance == null) {
                    sInstance = new ConfigHelper();
                }
            }
        }
        return sInstance;
    }

    public synchronized MachineInfo getLocalMachineInfo() {
        return read(Constants.NAME_LOCAL_MACHINE_INFO, MachineInfo.class);
    }

    public synchronized void updateLocalMachineInfo(MachineInfo machineInfo) {
        // Passing null deletes the saved record rather than writing null; the same holds for
        // updateGroupInfo.
        write(Constants.NAME_LOCAL_MACHINE_INFO, machineInfo);
    }

    public synchronized void deleteLocalMachineInfo() {
        delete(Constants.NAME_LOCAL_MACHINE_INFO);
    }

    public synchronized GroupInfo getGroupInfo() {
        return read(Constants.NAME_GROUP_INFO, GroupInfo.class);
    }

    public synchronized void updateGroupInfo(GroupInfo groupInfo) {
        write(Constants.NAME_GROUP_INFO, groupInfo);
    }

    public synchronized void deleteGroupInfo() {
        delete(Constants.NAME_GROUP_INFO);
    }

    /**
     * Null when the application context is not set yet.
     */
    private File getConfigFile(String name) {
        Context context = UniteLAVIEApplication.getContext();
        if (context == null) {
            Log.e(TAG, "method: getConfigFile, application context is null");
            return null;
        }
        // The path has two levels: the config directory under getFilesDir, then the record's file
        // name. The directory may not exist yet; write creates it when needed.
        return new File(new File(context.getFilesDir(), Constants.RELATIVE_PATH_CONFIG), name);
    }

    private <T> T read(String name, Class<T> clz) {
        File file = getConfigFile(name);
        // isFile is false both for a missing path and for a directory with that name.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            // Read as UTF-8, the same encoding write uses.
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return JSON.parseObject(json, clz);
        } catch (Exception e) {
            Log.e(TAG, "method: read, file: " + name + ", exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes to a temporary file first and renames it over the old one, so a crash mid-write
     * leaves the previous content. A null value deletes the file.
     */
    private void write(String name, Object value) {
        if (value == null) {
            delete(name);
            return;
        }
        File file = getConfigFile(name);
        if (file == null) {
            return;
        }
        File dir = file.getParentFile();
        // mkdirs also creates missing parent directories. If it fails, the write is abandoned and
        // any old file is left in place.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "method: write, cannot create " + dir);
            return;
        }
        // The temp file sits in the same directory, so the rename stays within one file system.
        File temp = new File(dir, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
            // Forces the bytes to storage before the rename, so the renamed file cannot appear
            // while its content is still only buffered.
            out.getFD().sync();
        } catch (IOException e) {
            Log.e(TAG, "method: write, file: " + name + ", exception: " + e.getMessage());
            // Removes the partial temp file so it is not left next to the record.
            temp.delete();
            return;
        }
        // If the rename fails, the old file stays as it was and the new content is discarded.
        if (!temp.renameTo(file)) {
            Log.e(TAG, "method: write, cannot rename " + temp + " to " + file);
            temp.delete();
        }
    }

    private void delete(String name) {
        File file = getConfigFile(name);
        // A missing file counts as already deleted and logs nothing.
        if (file != null && file.exists() && !file.delete()) {
            Log.e(TAG, "method: delete, cannot delete " + file);
        }
    }
}
