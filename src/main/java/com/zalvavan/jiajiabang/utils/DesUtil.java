package com.zalvavan.jiajiabang.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密请求参数。
 */
public class DesUtil {

    /**
     * DES 加密后 Base64 编码。结果每 76 个字符带一个换行, 调用方自己去掉。
     *
     * @param data 明文 (UTF-8)
     * @param key  密钥, 取前 8 个字节
     */
    public static String encrypt(String data, String key) throws Exception {
        DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] bytes = cipher.doFinal(data.getBytes("UTF-8"));
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
