/*
 * Helpers for files kept under a user-chosen save folder, and for handing files or links to other
 * apps. openWithOther and openWithBrowser build VIEW intents and start them from any context; when
 * nothing can open a file, openWithOther posts an error notification instead. getSavePath feeds
 * formatFileName and createExtraInitialUri, so both follow the stored preference or the default
 * folder. Free-space checks, byte-limited name shortening, copying content URIs into the cache
 * folder and deletion are standalone static helpers with no shared state.
 */
package com.talraro.unitelavie.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.notification.ResidentNotificationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Limit on the full path, counted in bytes of the platform default charset rather than in
     * characters, so a multibyte name reaches it sooner.
     */
    private static final int MAX_PATH = 255;

    public static void openWithOther(Context context, String filePath) {
        // The extension is everything after the last dot; with no dot the index is -1, so the
        // whole path is used as the extension.
        String mimeType, extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Log.i(TAG, "mimeType is: " + mimeType);
        Intent intent = new Intent();
        // Read and write access to the content URI is granted to whichever app receives the
        // intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared in the app manifest that covers this
        // path, or getUriForFile throws IllegalArgumentException, which is outside the try block.
        Uri fileUri = FileProvider.getUriForFile(context, "com.talraro.unitelavie.fileProvider", new File(filePath));
        try {
            if (TextUtils.isEmpty(mimeType)) {
                intent.setDataAndType(fileUri, "*/*");
            } else {
                if (mimeType.equals("image/*") || mimeType.equals("video/*")) {
                } else if (mimeType.equals("audio/mpeg")) {
                }
                intent.setDataAndType(fileUri, mimeType);
            }

            Intent chooserIntent = Intent.createChooser(intent, "");
            // NEW_TASK lets a non-activity context, such as an application or a service, start the
            // chooser.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
        } catch (Exception e) {
            Log.i(TAG, "Exception is: " + e.getLocalizedMessage());
            // Only a missing handler gets a retry; any other failure is just logged.
            if (e instanceof ActivityNotFoundException) {
                // For these types the retry targets one fixed browser activity by package and
                // class name; setData also clears the MIME type set above, so only the URI is
                // passed.
                if (mimeType.equals("text/markdown") || mimeType.equals("application/xml") || mimeType.equals("text/xml")) {
                    intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                    intent.setData(fileUri);
                }
                try {
                    // The retry starts the bare intent without a chooser; if that also fails, the
                    // user gets an error notification instead of a crash.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.i(TAG, "ActivityNotFoundException is: " + e.getLocalizedMessage());
                    ResidentNotificationHelper.getInstance().buildErrorNotification(context, "このファイルを開くことができるアプリがインストールされていません。");
                }
            }
        }
    }

    public static void openWithBrowser(Context context, String url) {
        try {
            // Any URL is passed straight to the system; a missing handler is only logged, so
            // callers get no failure signal.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
            Log.i(TAG, "Exception is: " + e);
        }
    }

    public static long getSDFreeSize() {
        //取得SD卡文件路径
        File path = Environment.getExternalStorageDirectory();
        // Free bytes are available blocks times block size; available blocks count only the space
        // usable by apps, not reserved blocks.
        StatFs sf = new StatFs(path.getPath());
        //获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSizeLong();
        //空闲的数据块的数量
        long freeBlocks = sf.getAvailableBlocksLong();
        //返回SD卡空闲大小
        return (freeBlocks * blockSize); //单位Byte
    }

    public static boolean isHaveEnoughSize(long fileSize) {
        // The test is strict: with exactly 1000 bytes free, a 1000-byte file gives false.
        if (getSDFreeSize() > fileSize) {
            return true;
        }
        return false;
    }

    public static String getSavePath(Context context) {
        // An unset preference and an empty one both fall back to the default folder.
        String downloadDocPath = SharedPreferencesUtil.getString(context, Constants.SAVE_PATH_KEY, "");
        if (TextUtils.isEmpty(downloadDocPath)) {
            downloadDocPath = Constants.DEFAULT_SAVE_PATH;
        }
        return downloadDocPath;
    }

    public static String formatFileName(Context context, String fileName) {
        // The limit is checked on the save path plus the name, not on the name alone; only past
        // 255 bytes is the name taken from the shortened path, which keeps the extension.
        String filePath = getSavePath(context) + File.separator + fileName;
        if (filePath.getBytes().length > MAX_PATH) {
            return new File(formatFilePath(filePath)).getName();
        }
        return fileName;
    }

    /**
     * Example: a 300-byte path ending ".pdf" keeps its first 251 bytes, drops one more character,
     * then appends ".pdf". A name without a dot keeps the path's first 255 bytes less one character.
     */
    public static String formatFilePath(String filePath) {
        String finalPath = "";
        if (filePath.getBytes().length > MAX_PATH) {
            int dot = filePath.lastIndexOf('.');
            // A dot counts as the start of an extension only when it lies after the last
            // separator, so a dot in a folder name gives no extension.
            String ext = dot > filePath.lastIndexOf(File.separatorChar) ? filePath.substring(dot) : "";
            // The byte array is cut to leave room for the extension, then decoded again with the
            // default charset; a cut inside a multibyte character leaves a partly decoded
            // character at the end.
            String file = new String(filePath.getBytes(), 0, MAX_PATH-ext.length());
            // The last decoded character is dropped whether or not the cut split one.
            file = file.substring(0, file.length() - 1);
            finalPath = file + ext;
        } else {
            finalPath = filePath;
        }
        return finalPath;
    }

    public static String copyFileToCacheDir(Context context, Uri sourcePath) {
        String destPath = "";
        try (InputStream in = context.getContentResolver().openInputStream(sourcePath)) {
            File cacheDir = context.getCacheDir();
            String targetPath = cacheDir + File.separator + sourcePath.getLastPathSegment();
            // Canonical paths resolve names such as ../x; a target that does not stay inside the
            // cache folder is rejected before any file is written.
            if (!new File(targetPath).getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + sourcePath.getLastPathSegment());
            }
            destPath = targetPath;
            try (FileOutputStream out = new FileOutputStream(destPath)) {
                // Copies in 1024-byte chunks until read returns -1; an existing file at the target
                // is overwritten.
                byte[] buf = new byte[1024];
                int len;
                while (-1 != (len = in.read(buf))) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "e is :" + e.getMessage());
            // Any failure, also one partway through the copy, returns "".
            destPath = "";
        }
        return destPath;
    }

    public static void deleteFile(String filePath) {
        File target = new File(filePath);
        // A missing path or a non-empty directory is left as it is, and no error is raised.
        target.delete();
    }

    /**
     * Builds an external-storage document URI from the save path. Example:
     * "/storage/emulated/0/Download/UniteLavie" gives "primary%3ADownload%2FUniteLavie". A path
     * without "0/" falls back to Download; everything after the first "0/" is kept.
     */
    public static Uri createExtraInitialUri(Context context) {
        String savePath = getSavePath(context);
        // Limit 2 splits only at the first "0/", so any later occurrence stays in the relative
        // part.
        String[] splits = savePath.split("0/", 2);
        String filePath = "content://com.android.externalstorage.documents/document/primary%3A";
        if (splits.length > 1) {
            // Only slashes are escaped; other characters in folder names go into the URI
            // unchanged.
            String relativePath = splits[1].replace("/", "%2F");
            filePath += relativePath;
        } else {
            filePath += "Download";
        }
        return Uri.parse(filePath);
    }
}
