/*
 * Mutable item record with a getter and a setter for every field. It implements Serializable so it
 * can travel as an Intent extra. Serialization covers every field, including tags, so the tags
 * list and its TagEntity elements must also be serializable or writing the object fails with
 * NotSerializableException.
 */
package com.zalvavan.jiajiabang.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 在商铺各页面间传递的一件商品(putExtra("GoodsEntity", ...)); 由调用方手工从 JSON 填充
 */
public class GoodsEntity implements Serializable {
    private String goodsId;
    private String goodsName;
    private String goodsTitle;
    /**
     * Price fields are text, so parse goodsPrice and originalPrice before computing a discount or
     * comparing them.
     */
    private String goodsPrice;
    private String originalPrice;
    private String imageUrl;
    private String shopId;
    private String shopName;
    private String shopAddress;
    private String shopimage;
    private String goodsIntro;
    private String islike; // "1" 表示已收藏/喜欢
    private String likenum; // 喜欢数
    private String sellnum; // 已售数
    /**
     * A count kept as text; parse it before arithmetic.
     */
    private String tribeMemberCount;
    /**
     * Starts null, unlike the lists in CommentEntity, so callers must check it before iterating.
     */
    private List<TagEntity> tags;

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsTitle() {
        return goodsTitle;
    }

    public void setGoodsTitle(String goodsTitle) {
        this.goodsTitle = goodsTitle;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(String goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public String getShopimage() {
        return shopimage;
    }

    public void setShopimage(String shopimage) {
        this.shopimage = shopimage;
    }

    public String getGoodsIntro() {
        return goodsIntro;
    }

    public void setGoodsIntro(String goodsIntro) {
        this.goodsIntro = goodsIntro;
    }

    public String getIslike() {
        return islike;
    }

    public void setIslike(String islike) {
        this.islike = islike;
    }

    public String getLikenum() {
        return likenum;
    }

    public void setLikenum(String likenum) {
        this.likenum = likenum;
    }

    public String getSellnum() {
        return sellnum;
    }

    public void setSellnum(String sellnum) {
        this.sellnum = sellnum;
    }

    public String getTribeMemberCount() {
        return tribeMemberCount;
    }

    public void setTribeMemberCount(String tribeMemberCount) {
        this.tribeMemberCount = tribeMemberCount;
    }

    public List<TagEntity> getTags() {
        return tags;
    }

    /**
     * Stores the given list itself, so later changes to that list show up here and travel with the
     * object.
     */
    public void setTags(List<TagEntity> tags) {
        this.tags = tags;
    }
}
