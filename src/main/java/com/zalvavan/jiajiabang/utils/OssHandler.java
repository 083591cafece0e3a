/*
 * Handler subclass with empty success, progress and failure callbacks for OSS transfers, so that a
 * subclass overrides only the ones it needs.
 */
package com.zalvavan.jiajiabang.utils;

import android.os.Handler;

import com.aliyun.mbaas.oss.model.OSSException;

public class OssHandler extends Handler {
    public void onSuccess(String strPath) {

    }

    public void onProgress(String strPath, int byteCount, int totalSize) {

    }

    public void onFailure(String strPath, OSSException ossException) {

    }
}
