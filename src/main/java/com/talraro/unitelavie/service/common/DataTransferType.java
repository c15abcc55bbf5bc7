/*
 * Kinds of content a transfer can carry, from Wi-Fi profiles and wallpaper to user and public
 * libraries, single files and shares.
 */
package com.talraro.unitelavie.service.common;

public enum DataTransferType {
    WifiProfile,
    Favorite,
    IMEDictionary,
    WallPaper,
    Desktop,
    DocumentLibrary,
    PictureLibrary,
    VideoLibrary,
    MusicLibrary,
    DownloadLibrary,
    PublicDesktop,
    PublicDocumentLibrary,
    UnclassifiedPhoto,
    Pickup,
    SingleFile,
    ShareFile
}
