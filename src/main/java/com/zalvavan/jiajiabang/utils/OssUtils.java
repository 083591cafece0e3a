/*
 * Queues file uploads to the storage service and reports each resulting object key through an
 * OssHandler.
 */
package com.zalvavan.jiajiabang.utils;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.OSSException;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 阿里云存储上传 (OSSClient 在 CustomApplication 里配置)。
 * 文件存为 "<folder>/<唯一名>.<扩展名>", 回调里的 objectKey 就是图片名, 由 Constants.getOriginalImage 等拼成地址。
 * 上传按调用顺序一个接一个地在同一个上传线程里执行 (调用方在最后一个序号的回调里提交), 回调也在这个线程里, 调用方自己转到 Handler。
 */
public class OssUtils {

    private static final ExecutorService UPLOADER = Executors.newSingleThreadExecutor();

    public static void upload(final String localFilePath, String folder, final OssHandler handler) {
        // The key is fixed on the calling thread: the folder, 32 hex characters from a random
        // UUID, and the file's extension.
        final String objectKey = folder + "/" + UUID.randomUUID().toString().replace("-", "") + getExtension(localFilePath);
        UPLOADER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OSSClient.putObject(objectKey, localFilePath);
                } catch (OSSException e) {
                    handler.onFailure(objectKey, e);
                    // Returning here means only one of the two callbacks runs for each upload.
                    return;
                }
                handler.onSuccess(objectKey);
            }
        });
    }

    // ".jpg" 这样的扩展名, 文件名没有扩展名时为空
    private static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot inside a directory name is not an extension: "/a.b/photo" gives an empty string,
        // while "/x/p.jpg" gives ".jpg".
        return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
    }
}
