/*
 * Stand-in for the Aliyun OSS Android SDK's OSSToolKit: signs a string the OSS way,
 * "OSS " + accessKey + ":" + Base64(HMAC-SHA1(secretKey, content)).
 */
package com.aliyun.mbaas.oss.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSToolKit {

    public static String generateToken(String accessKey, String secretKey, String content) {
        Charset utf8 = Charset.forName("UTF-8");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(utf8), "HmacSHA1"));
            byte[] signature = mac.doFinal(content.getBytes(utf8));
            return "OSS " + accessKey + ":" + Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
