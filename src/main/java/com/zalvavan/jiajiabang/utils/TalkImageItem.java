/*
 * One selectable image with an id, a thumbnail path and a full path. It is Serializable so it can
 * travel in an Intent or Bundle, and it starts unselected.
 */
package com.zalvavan.jiajiabang.utils;

import java.io.Serializable;

public class TalkImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean isSelected = false;
}
