/*
 * Stand-in for the Aliyun OSS Android SDK's AccessControlList: the object ACL the app sets as the
 * global default (only PRIVATE is used).
 */
package com.aliyun.mbaas.oss.model;

public enum AccessControlList {
    PRIVATE
}
