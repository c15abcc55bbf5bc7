/*
 * Turns a picked Uri into either a DataItem holding its display name, size and an open stream, or
 * a file-system path string. getPath first tests the Uri against the external-storage, downloads
 * and media document authorities, then against the content scheme, then the file scheme. Most
 * branches finish in getFilePath, which reads the DATA column of the first row the content
 * resolver returns. The is*-predicates only compare authorities and pick the branch. When no
 * branch yields a path, getPath returns null.
 */
package com.talraro.unitelavie.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.talraro.unitelavie.service.common.models.DataItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class UriToFilePathUtil {
    private static final String TAG = "UriToFilePathUtil";

    /**
     * Returns null when the cursor is null or empty, when the size is unknown, or on any
     * exception; the stream is then closed here. On success the returned DataItem holds the open
     * InputStream and the caller must close it.
     */
    public static DataItem getDataItem(Context context, Uri uri) {
        // Stays null until the DataItem is built, and the finally block uses it to decide whether
        // it still owns the stream.
        DataItem dataItemBean = null;
        InputStream inputStream = null;
        Cursor returnCursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The stream is opened before the query, so if the query or a column lookup throws,
            // the finally block still closes it.
            inputStream = contentResolver.openInputStream(uri);
            returnCursor = contentResolver.query(uri, null, null, null, null, null);
            if (returnCursor != null && returnCursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // such column, and the catch below then turns it into a null result.
                String displayName = returnCursor.getString(returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                Log.i(TAG, "displayName : " + displayName);
                int sizeIndex = returnCursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
                String size;
                if (!returnCursor.isNull(sizeIndex)) {
                    // The size is read as text and parsed below, so a value of "2048" becomes
                    // 2048L, and a non-numeric value throws NumberFormatException, which is caught
                    // and gives null.
                    size = returnCursor.getString(sizeIndex);
                } else {
                    Log.i(TAG, "Size: Unknown");
                    // Returning from inside try still runs finally, which closes the stream
                    // because no DataItem was built.
                    return null;
                }
                long pickSize = Long.parseLong(size);

                dataItemBean = new DataItem(displayName, pickSize, inputStream);
                return dataItemBean;
            }
        } catch (Exception e) {
            Log.w(TAG, "uri to file exception is: " + e.getMessage());
        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
            // The stream is closed only when no DataItem was built, so on success it passes to the
            // caller with the DataItem.
            if (dataItemBean == null && inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "close exception is: " + e.getMessage());
                }
            }
        }

        // Reached when the cursor is null or has no row, or after a caught exception.
        return null;
    }

    /**
     * get pick file real path by uri
     */

    public static String getPath(final Context context, final Uri uri) {
        Log.i(TAG,"uri === " + uri);
        String fileAbsolutePath = null;
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {

            Log.i(TAG,"isDocumentUri===");

            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                Log.i(TAG,"docId is: " + docId);
                // A document id such as "primary:Download/a.pdf" splits into the volume type and a
                // relative path, giving the external storage directory plus "/Download/a.pdf";
                // only the text between the first and second colon is used.
                final String[] split = docId.split(":");
                int splitLength = split.length;
                if (splitLength == 0) {
                    Log.w(TAG, "isDocumentUri, but split length is not enough");
                    return null;
                }
                final String type = split[0];
                // Any type other than "primary" leaves the path null, so getPath returns null for
                // it.
                if ("primary".equalsIgnoreCase(type)) {
                    if (splitLength >= 2) {
                        fileAbsolutePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        fileAbsolutePath = Environment.getExternalStorageDirectory() + "/";
                    }
                }
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                Log.i(TAG,"isDownloadsDocument===============");
                final String id = DocumentsContract.getDocumentId(uri);
                Log.i(TAG,"id is: " + id);
                final String[] split = id.split(":");
                Log.i(TAG,"split is: " + Arrays.toString(split));
                // Only an id whose part after the colon is a number is looked up in MediaStore
                // (which needs API 29). Ids without a colon, and raw paths, go on to the raw path
                // and the legacy downloads below.
                if (split.length > 1 && TextUtils.isDigitsOnly(split[1])) {
                    // For an id such as "x:42", the Downloads collection Uri gets 42 appended, and
                    // the path comes from its DATA column.
                    final String realId = split[1];
                    final Uri realUri = ContentUris.withAppendedId(MediaStore.Downloads.getContentUri("external"), Long.parseLong(realId));
                    if(realUri == null) {
                        return null;
                    }
                    Log.i(TAG,"uriWithRealId is: " + realUri);

                    final String filePath = getFilePath(context, realUri, null, null);
                    Log.i(TAG,"filePath===============" + filePath);
                    // A null path here does not end the method; the raw and legacy attempts below
                    // still run.
                    if (filePath != null) {
                        return filePath;
                    }
                }

                // The id might also be a "raw:/some/file/path" path
                if (id.startsWith("raw:")) {
                    // For "raw:/storage/emulated/0/Download/a.pdf" the prefix is removed, and the
                    // rest is returned only if a file exists there.
                    String rawPath = id.replaceFirst("raw:", "");
                    if (new File(rawPath).exists()) {
                        fileAbsolutePath = rawPath;
                        return fileAbsolutePath;
                    }
                }

                // Fall back to the legacy downloads content URIs
                String[] contentUriPrefixesToTry = {
                        "content://downloads/public_downloads",
                        "content://downloads/my_downloads",
                        "content://downloads/all_downloads"
                };
                for (String contentUriPrefix : contentUriPrefixesToTry) {
                    try {
                        // Long.parseLong(id) throws for any id that is not all digits, such as one
                        // with a colon or the raw prefix; each prefix catches its own failure, so
                        // every prefix is tried and the first non-null path wins.
                        final Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.parseLong(id));
                        fileAbsolutePath = getFilePath(context, contentUri, null, null);
                        if (fileAbsolutePath != null) {
                            return fileAbsolutePath;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (isMediaDocument(uri)) {
                Log.i(TAG,"isMediaDocument===============");
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // At least a type and an id are needed, since split[1] is used as the query
                // argument below.
                if (split.length <= 1) {
                    Log.w(TAG, "isMediaDocument, but split length is not enough");
                    return null;
                }
                final String type = split[0];
                Uri contentUri = null;
                Log.i(TAG,"isMediaDocument type is: " + type);
                // The type before the colon picks the MediaStore collection, and "document" maps
                // to Downloads.
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if ("document".equals(type)) {
                    contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                }
                // The id is passed as a bound selection argument for "_id=?", not joined into the
                // selection text.
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{split[1]};
                fileAbsolutePath = getFilePath(context, contentUri, selection, selectionArgs);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            Log.i(TAG,"content equalsIgnoreCase===============");

            // Return the remote address
            if (isGooglePhotosUri(uri)) {
                // The Uri string itself is returned, not a file path.
                return uri.toString();
            }

            if(isGoogleChromeUri(uri)) {
                return uri.toString();
            }

            if (isGoogleFilesProvider(uri)) {
                String strUri = uri.getPath();
                String[] paths = strUri.split("file://");
                if (paths.length >= 2) {
                    Uri tempUri = Uri.parse("file://" + paths[1]);
                    fileAbsolutePath = tempUri.getPath();
                    return fileAbsolutePath;
                }
            }

            fileAbsolutePath = getFilePath(context, uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            Log.i(TAG,"file equalsIgnoreCase===============");
            // A file Uri already carries the path, so no query is needed.
            fileAbsolutePath = uri.getPath();
        }

        return fileAbsolutePath;
    }

    /**支持系统版本31 的USB外设 */
    private static String getUSBStoragePath(Context context, String strDocId) {
        String strPathStorage = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            if (storageVolumes.size() > 1) {
                StorageVolume storage = storageVolumes.get(1);
                File fileStorage = storage.getDirectory();
                String[] arrDocId = strDocId.split(":");
                if (null != fileStorage && 1 < arrDocId.length) {
                    strPathStorage = fileStorage.getPath() + "/" + arrDocId[1];
                }
            }
        }
        return strPathStorage;
    }

    /**get uri real address.
     */
    public static String getFilePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        String filePath = null;
        // Only the DATA column is requested, and try-with-resources closes the cursor on every
        // exit.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                filePath = cursor.getString(columnIndex);
            }
        } catch (IllegalArgumentException e) {
            Log.i(TAG,Log.getStackTraceString(e));
        }
        return filePath;
    }

    /**ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        // This is an exact, case-sensitive match, and a null authority gives false; the predicates
        // below work the same way.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**Google Photos.
     */
    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isGoogleChromeUri(Uri uri) {
        return "com.android.chrome.FileProvider".equals(uri.getAuthority());
    }

    public static boolean isGoogleFilesProvider(Uri uri) {
        return "com.google.android.apps.nbu.files.provider".equals(uri.getAuthority());
    }
}
