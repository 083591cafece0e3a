/*
 * Groups image items under a bucket name. count starts at 0 and nothing here derives it from
 * imageList.
 */
package com.zalvavan.jiajiabang.utils;

import java.util.List;

public class TalkImageBucket {
    public int count = 0;
    public String bucketName;
    public List<TalkImageItem> imageList;
}
