/*
 * Collects content shared into the app through Android send intents and forwards it to a chosen
 * machine through MachineBroker. That content can be a text or URL string, a single stream, or
 * several streams. handleActionSend routes each intent to one of three collectors; each collector
 * resets the lists, sets the share type, and then either shows a failure dialog or turns on the
 * share tip in the activity. The lists can be parked in the static Constants collections and later
 * pulled back by getListFromConstants, which empties those collections as it reads them.
 * startShare checks the file count and URL scheme, sends the content and opens a progress dialog;
 * the dialog's cancel button and refreshState both reset the ids and lists.
 */
package com.talraro.unitelavie.manager;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.activity.DeviceListActivity;
import com.talraro.unitelavie.dialog.ShareToPcDialog;
import com.talraro.unitelavie.dialog.TipDialog;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.models.DataItem;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.brokers.MachineBroker;
import com.talraro.unitelavie.utils.FileUtils;
import com.talraro.unitelavie.utils.UriToFilePathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one pending share per instance. mFileNameList runs alongside the content and data item
 * lists and supplies the names shown in the progress dialog.
 */
public class ShareToPcManager {
    private final DeviceListActivity mActivity;
    private boolean mIsShareTipTVShow;
    private boolean mIsFromConstants;
    /**
     * Holds text or URL strings, or plain file paths; mDataItemList holds items resolved from
     * content URIs, and the two are checked together to decide whether there is anything to share.
     */
    private final List<String> mContentList = new ArrayList<>();
    private final List<String> mFileNameList = new ArrayList<>();
    private final List<DataItem> mDataItemList = new ArrayList<>();
    private ShareType mShareType;
    private String mShareMachineId;
    private String mShareToPcId;
    private static final String TAG = "ShareToPcManager";
    private static final String KEY_SHARE_TYPE = "SHARE_TYPE";
    /**
     * Text longer than 10000 characters and URLs longer than 5000 are cut to these lengths when
     * collected; the file limit of 20 is checked separately against each list.
     */
    private static final int SHARE_TEXT_MAX_LENGTH = 10000;
    private static final int SHARE_URL_MAX_LENGTH = 5000;
    private static final int MAX_FILE_SEND_COUNT = 20;

    public ShareToPcManager(DeviceListActivity activity) {
        mActivity = activity;
    }

    public String getShareMachineId() {
        return mShareMachineId;
    }

    public String getShareToPcId() {
        return mShareToPcId;
    }

    public void setFromConstants(boolean fromConstants) {
        this.mIsFromConstants = fromConstants;
    }

    public boolean isFromConstants() {
        return mIsFromConstants;
    }

    /**
     * Replaces the static Constants contents with this instance's lists so another instance can
     * restore them later; the share type is stored under the single fixed key.
     */
    public void saveListToConstants() {
        clearConstantsList();
        Constants.ACTION_SEND_CONTENT_LIST.addAll(mContentList);
        Constants.ACTION_SEND_FILENAME_LIST.addAll(mFileNameList);
        Constants.ACTION_SEND_DATA_ITEM_LIST.addAll(mDataItemList);
        Constants.ACTION_SEND_SHARE_TYPE.put(KEY_SHARE_TYPE, mShareType);
    }

    /**
     * The last path segment becomes the name, so "/sdcard/Download/a.pdf" gives "a.pdf". A path of
     * just "/" splits into an empty array because trailing empty strings are dropped, hence the
     * length check.
     */
    public void saveChromeShareToConstants(String filePath) {
        clearConstantsList();
        Constants.ACTION_SEND_CONTENT_LIST.add(filePath);
        String[] list = filePath.split(File.separator);
        if (list.length != 0) {
            String fileName = list[list.length - 1];
            Constants.ACTION_SEND_FILENAME_LIST.add(fileName);
        }
        Constants.ACTION_SEND_SHARE_TYPE.put(KEY_SHARE_TYPE, ShareType.File);
    }

    /**
     * Static so the parked data can be discarded without a manager instance.
     */
    public static void clearConstantsList() {
        Constants.ACTION_SEND_CONTENT_LIST.clear();
        Constants.ACTION_SEND_FILENAME_LIST.clear();
        Constants.ACTION_SEND_DATA_ITEM_LIST.clear();
        Constants.ACTION_SEND_SHARE_TYPE.clear();
    }

    /**
     * Appends the parked data to this instance's lists rather than replacing them, and empties
     * each static collection once it has been read, so the data is restored only once.
     */
    public void getListFromConstants() {
        if (!Constants.ACTION_SEND_CONTENT_LIST.isEmpty()){
            mContentList.addAll(Constants.ACTION_SEND_CONTENT_LIST);
            Constants.ACTION_SEND_CONTENT_LIST.clear();
        }
        if (!Constants.ACTION_SEND_FILENAME_LIST.isEmpty()){
            mFileNameList.addAll(Constants.ACTION_SEND_FILENAME_LIST);
            Constants.ACTION_SEND_FILENAME_LIST.clear();
        }
        if (!Constants.ACTION_SEND_DATA_ITEM_LIST.isEmpty()){
            mDataItemList.addAll(Constants.ACTION_SEND_DATA_ITEM_LIST);
            Constants.ACTION_SEND_DATA_ITEM_LIST.clear();
        }
        // The type is read only when the map has an entry; otherwise mShareType keeps its current
        // value.
        if (!Constants.ACTION_SEND_SHARE_TYPE.isEmpty()){
            mShareType = Constants.ACTION_SEND_SHARE_TYPE.get(KEY_SHARE_TYPE);
            Constants.ACTION_SEND_SHARE_TYPE.clear();
        }

        // Only when something was actually restored are the share tip and the from-Constants flag
        // turned on.
        if (!mContentList.isEmpty() || !mDataItemList.isEmpty()) {
            setShareTipTVShow(true);
            mActivity.setShareTipTVShow();
            mIsFromConstants = true;
        }
    }

    public void setShareTipTVShow(boolean shareTipTVShow) {
        this.mIsShareTipTVShow = shareTipTVShow;
    }

    public boolean isShareTipTVShow() {
        return mIsShareTipTVShow;
    }

    /**
     * Intents without an action, or with actions other than the two send actions, are ignored.
     */
    public void handleActionSend(Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uriList == null || uriList.isEmpty()) {
                Log.w(TAG, "uriList is null or empty");
                return;
            }

            getFileListFromActionSendMultiple(uriList);
        }else if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.i(TAG, "action send uri is: " + uri);

            // With no stream attached the share is treated as text; empty text is dropped without
            // any dialog.
            if (uri == null) {
                String shareString = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(shareString)) {
                    getShareStringFromActionSend(shareString);
                }
            } else {
                getFileFromActionSend(uri);
            }
        }
    }

    /**
     * URIs that UriToFilePathUtil cannot resolve (null result) are skipped. The failure dialog
     * appears only when none resolve, because clearList leaves mContentList empty here.
     */
    private void getFileListFromActionSendMultiple(List<Uri> uriList) {
        clearList();
        mShareType = ShareType.File;

        for (int index = 0; index < uriList.size(); index++) {
            Uri uri = uriList.get(index);
            DataItem dataItem = UriToFilePathUtil.getDataItem(mActivity, uri);
            if (dataItem != null) {
                mDataItemList.add(dataItem);
                mFileNameList.add(dataItem.getName());
            }
        }

        if (mContentList.isEmpty() && mDataItemList.isEmpty()) {
            showNoNegativeBtnTipDialog("共有に失敗しました。" +
                    "\n共有したいファイルを開くアプリを変更して、再度お試しください。");
        } else {
            setShareTipTVShow(true);
            mActivity.setShareTipTVShow();
        }
    }

    private void getShareStringFromActionSend(String shareString) {
        clearList();
        Log.i(TAG, "action send shareString is: " + shareString);
        // isValidUrl decides between Url and Text; for example, a 12000-character non-URL string
        // is kept as its first 10000 characters.
        if (URLUtil.isValidUrl(shareString)) {
            mShareType = ShareType.Url;
            if (shareString.length() > SHARE_URL_MAX_LENGTH) {
                shareString = shareString.substring(0, SHARE_URL_MAX_LENGTH);
            }
        } else {
            mShareType = ShareType.Text;
            if (shareString.length() > SHARE_TEXT_MAX_LENGTH) {
                shareString = shareString.substring(0, SHARE_TEXT_MAX_LENGTH);
            }
        }

        // The same string serves as both the content to send and the name shown in the dialog.
        if (!TextUtils.isEmpty(shareString)) {
            mContentList.add(shareString);
            mFileNameList.add(shareString);
        }

        if (mContentList.isEmpty() && mDataItemList.isEmpty()) {
            showNoNegativeBtnTipDialog("共有に失敗しました。" +
                    "\n共有したいファイルを開くアプリを変更して、再度お試しください。");
        } else {
            setShareTipTVShow(true);
            mActivity.setShareTipTVShow();
        }
    }

    private void getFileFromActionSend(Uri uri) {
        clearList();
        mShareType = ShareType.File;

        String filePath = "";
        Log.i(TAG, "filePath is: ");
        if (TextUtils.isEmpty(filePath)) {
            mDataItemList.clear();
            // The URI is resolved into a DataItem; a null result leaves both lists empty and leads
            // to the failure dialog below.
            DataItem dataItem = UriToFilePathUtil.getDataItem(mActivity, uri);
            Log.i(TAG, "dataItem is: " + dataItem);
            if (dataItem != null) {
                mDataItemList.add(dataItem);
                mFileNameList.add(dataItem.getName());
            }
        } else {
            mContentList.add(filePath);
            addFileName(filePath);
        }

        if (mContentList.isEmpty() && mDataItemList.isEmpty()) {
            showNoNegativeBtnTipDialog("共有に失敗しました。" +
                    "\n共有したいファイルを開くアプリを変更して、再度お試しください。");
        } else {
            setShareTipTVShow(true);
            mActivity.setShareTipTVShow();
        }
    }

    /**
     * Appends without clearing, so earlier entries stay, and forces the type to File.
     */
    public void getFileFromChrome(String filePath) {
        mContentList.add(filePath);
        addFileName(filePath);
        mShareType = ShareType.File;
    }

    /**
     * Uses the same last-segment rule as saveChromeShareToConstants, so "/a/b/c.txt" adds "c.txt".
     */
    public void addFileName(String filePath) {
        Log.i(TAG, "mContentList is: " + mContentList);
        String[] list = filePath.split(File.separator);
        if (list.length != 0) {
            String fileName = list[list.length - 1];
            mFileNameList.add(fileName);
        }
    }

    /**
     * True only for File shares where either list exceeds 20; 21 items gives true, 20 gives false.
     */
    public boolean isOverMaxFileNum() {
        return mShareType == ShareType.File && (
                mContentList.size() > MAX_FILE_SEND_COUNT || mDataItemList.size() > MAX_FILE_SEND_COUNT);
    }

    /**
     * Deletes each path in mContentList through FileUtils before resetting; data items are not
     * touched.
     */
    public void deleteCopyTempFile() {
        for (String filePath : mContentList) {
            FileUtils.deleteFile(filePath);
        }
        clearList();
    }

    /**
     * Resets the content, flags and type but leaves mShareMachineId and mShareToPcId as they are.
     */
    public void clearList() {
        mContentList.clear();
        mFileNameList.clear();
        mDataItemList.clear();
        mIsShareTipTVShow = false;
        mIsFromConstants = false;
        mShareType = null;
    }

    /**
     * Acts only while the dialog tagged "ShareToPcDialog" is attached; otherwise ids and lists are
     * kept. A positive result updates the dialog's file count before the state is applied.
     */
    public void refreshState(int state, int result) {
        ShareToPcDialog shareToPcDialog =
                (ShareToPcDialog)mActivity.getSupportFragmentManager().findFragmentByTag("ShareToPcDialog");
        if (shareToPcDialog != null && shareToPcDialog.isAdded()) {
            if (result > 0) {
                shareToPcDialog.setFileCount(result);
            }
            shareToPcDialog.refreshState(state);
            mShareToPcId = null;
            mShareMachineId = null;
            clearList();
        }
    }

    private void showNoNegativeBtnTipDialog(String message) {
        TipDialog.newInstance(message, View.GONE)
                .show(mActivity.getSupportFragmentManager());
    }

    /**
     * Wraps the machine name into an offline notice shown in the single-button tip dialog.
     */
    public void showOfflineMachineTipDialog(String pcName) {
        showNoNegativeBtnTipDialog(pcName + "がグループ内に見つかりません。" +
                "\n以下のことを確認してください。" +
                "\n・デバイスの電源がオンになっている" +
                "\n・画面ロックが解除されている" +
                "\n・同じネットワークに接続されている" +
                "\n・「つながる! LAVIE」が最前面で起動している");
    }

    /**
     * Nothing happens when both lists are empty. Too many files or a URL that fails the scheme
     * check shows a dialog and clears the lists instead of sending.
     */
    public void startShare(MachineInfo machineInfo) {
        if (!mContentList.isEmpty() || !mDataItemList.isEmpty()) {
            if (isOverMaxFileNum()) {
                showNoNegativeBtnTipDialog("一度の共有で選択できるのは20ファイルまでです。" +
                        "\nこれ以上のファイルを共有する場合は、複数回に分けて行ってください。");
                clearList();
                return;
            } else if (mShareType == ShareType.Url) {
                if (mContentList.isEmpty()) {
                    Log.w(TAG, "share url, but contentList is empty");
                    return;
                } else if (!URLUtil.isNetworkUrl(mContentList.get(0))) {
                    showNoNegativeBtnTipDialog("HTTPまたはHTTPSで始まるURLを共有することができます。"
                            + "入力したURLを確認してください。");
                    clearList();
                    return;
                }
            }

            mShareMachineId = machineInfo.getId();
            // When both lists hold entries, the id from shareFile overwrites the one from share.
            if (!mContentList.isEmpty()) {
                mShareToPcId = MachineBroker.getInstance().share(mShareMachineId, mShareType, mContentList);
            }
            if (!mDataItemList.isEmpty()) {
                mShareToPcId = MachineBroker.getInstance().shareFile(mShareMachineId, mDataItemList);
            }

            // An empty id means no send was started, so no dialog opens and the lists stay filled.
            if (!TextUtils.isEmpty(mShareToPcId)) {
                ShareToPcDialog shareToPcDialog = new ShareToPcDialog();
                shareToPcDialog.setStateArg(ShareToPcDialog.PUSHING);
                // The cast holds because mFileNameList is created as an ArrayList.
                shareToPcDialog.setPcNameAndContentListArgs(machineInfo.getName(), (ArrayList<String>)mFileNameList);
                // Cancelling stops the transfer in the broker and resets this manager, then the
                // activity refreshes its share tip display.
                shareToPcDialog.setNegativeBtnListener(v -> {
                    MachineBroker.getInstance().cancelShare(mShareMachineId, mShareToPcId);
                    mShareToPcId = null;
                    mShareMachineId = null;
                    clearList();
                    mActivity.setShareTipTVShow();
                });
                shareToPcDialog.show(mActivity.getSupportFragmentManager());
            }
        }
    }

    /**
     * Null before any collection and after clearList.
     */
    public ShareType getShareType() {
        return mShareType;
    }
}
