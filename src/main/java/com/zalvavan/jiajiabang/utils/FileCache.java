/*
 * Stores single objects as files under the app's files directory, one file per folder and key
 * pair, and reads them back. save writes a Bitmap as PNG and anything else through Java
 * serialization, or deletes the file when the value is null. load tells the two formats apart by
 * the first byte. clearCacheFile removes the whole cache tree.
 */
package com.zalvavan.jiajiabang.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 文件缓存: 每个对象存成 files/cache/<folder>/<key> 一个文件。
 * Serializable 对象用对象流保存; Bitmap 不可序列化, 存成 PNG, 读取时再解码。
 */
public class FileCache {

    private static final String ROOT = "cache";

    private static File getFile(Context context, String folder, String key) {
        String name;
        try {
            // key 可能是 URL, 编码后才能作文件名
            name = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback name is not expected in practice.
            name = String.valueOf(key.hashCode());
        }
        return new File(new File(new File(context.getFilesDir(), ROOT), folder), name);
    }

    /**
     * 保存对象; value 为 null 时删除这个缓存。
     */
    public static void save(Context context, Object value, String folder, String key) {
        File file = getFile(context, folder, key);
        if (value == null) {
            file.delete();
            return;
        }
        // Creates the cache and folder directories on first use, or again after clearCacheFile has
        // removed them.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (value instanceof Bitmap) {
                ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(value);
                // The object stream is not closed itself; flushing pushes its buffered bytes into
                // out, which the finally block closes.
                oos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write, including a value that is not Serializable, removes the partial file
            // so load cannot read a truncated entry.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取对象, 没有缓存或读不出来时返回 null。PNG 文件解码成 Bitmap。
     */
    public static Object load(Context context, String folder, String key) {
        File file = getFile(context, folder, key);
        // A missing file, or a directory at that path, reads as no cache.
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // PNG 文件以 0x89 'P' 'N' 'G' 开头, 对象流以 0xAC 0xED 开头
            if (in.read() == 0x89) {
                // decodeFile reads the file again by its path, so the byte already consumed does
                // not matter; a failed decode gives null.
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
            // Reopens the file because ObjectInputStream must see the stream header from its first
            // byte, which the check above consumed.
            in.close();
            in = new FileInputStream(file);
            return new ObjectInputStream(in).readObject();
        } catch (Exception e) {
            // Any failure, such as a stored class that no longer matches, gives null just like a
            // cache miss.
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 清除缓存文件; 调用处都传 3, 即全部清除。
     */
    public static void clearCacheFile(Context context, int type) throws IOException {
        // type is not used, and the root folder itself is deleted too.
        delete(new File(context.getFilesDir(), ROOT));
    }

    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete fails on a non-empty directory.
                delete(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }
}
