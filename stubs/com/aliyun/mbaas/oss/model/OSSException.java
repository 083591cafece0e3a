/*
 * Stand-in for the Aliyun OSS Android SDK's OSSException: an upload that failed.
 */
package com.aliyun.mbaas.oss.model;

public class OSSException extends Exception {
    public OSSException(String message, Throwable cause) {
        super(message, cause);
    }
}
