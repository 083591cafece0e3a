/*
 * Builds an album path as a subfolder named albumName under the shared public Pictures directory;
 * the folder is not created here.
 */
package com.zalvavan.jiajiabang.utils;

import android.os.Environment;

import java.io.File;

/**
 * Android 2.2 起: 相册目录放在公共的 Pictures 目录下。
 */
public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    }
}
