/*
 * Abstract source of the storage directory for a named photo album.
 */
package com.zalvavan.jiajiabang.utils;

import java.io.File;

public abstract class AlbumStorageDirFactory
{
    public abstract File getAlbumStorageDir(String albumName);
}
