/*
 * Builds the album folder path from the external storage root, /dcim/ and the album name; nothing
 * is created on disk.
 */
package com.zalvavan.jiajiabang.utils;

import android.os.Environment;

import java.io.File;

/**
 * Android 2.2 以前: 相册目录放在 SD 卡的 dcim 下。
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    private static final String CAMERA_DIR = "/dcim/";

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
    }
}
