/*
 * Stand-in for the Aliyun OSS Android SDK's TokenGenerator: the app's signer of each OSS request,
 * asked by OSSClient for the Authorization header.
 */
package com.aliyun.mbaas.oss.model;

public interface TokenGenerator {
    String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders, String resource);
}
