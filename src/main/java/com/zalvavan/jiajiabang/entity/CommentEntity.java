/*
 * Mutable comment record that, unlike most entities here, does not extend
 * HttpHandlerMessageBaseEntity and does have setters. Nested replies reuse the same type through
 * childCommentList, which forms a tree of comments.
 */
package com.zalvavan.jiajiabang.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 商铺或商品的一条评价, 及商家的回复(childCommentList); 由调用方手工从 JSON 填充
 */
public class CommentEntity {
    private String content;
    private String createTime; // 毫秒
    private String face;
    private String nickname;
    private String userId;
    private String objectId;
    private String commentId;
    /**
     * Starts as an empty list, so callers can add image URLs without a null check. setImgurl
     * replaces the list, and passing null there removes that guarantee.
     */
    private ArrayList<String> imgurl = new ArrayList<String>();
    /**
     * Follows the same empty-start rule as imgurl. Children are also CommentEntity, so nesting can
     * go deeper than one level.
     */
    private List<CommentEntity> childCommentList = new ArrayList<CommentEntity>();

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this entity.
     */
    public ArrayList<String> getImgurl() {
        return imgurl;
    }

    public void setImgurl(ArrayList<String> imgurl) {
        this.imgurl = imgurl;
    }

    public List<CommentEntity> getChildCommentList() {
        return childCommentList;
    }

    public void setChildCommentList(List<CommentEntity> childCommentList) {
        this.childCommentList = childCommentList;
    }
}
