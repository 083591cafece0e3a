/*
 * Describes a shop with public string fields and a list of its goods, and is marked Serializable.
 */
package com.zalvavan.jiajiabang.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShopsEntity implements Serializable {
    public String shopId;
    public String shopName;
    public String shopImages;
    public String distance; //距离
    public String star;  //星级

    /**
     * Starts as an empty ArrayList, so it is not null after construction, though being public it
     * can be replaced.
     */
    public List<GoodsEntity> goodslist = new ArrayList<>();
}
