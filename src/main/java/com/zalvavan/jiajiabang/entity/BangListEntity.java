/*
 * Carries a count and two tribe lists as raw strings, with getters, setters and a toString for
 * logging.
 */
package com.zalvavan.jiajiabang.entity;

import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;

public class BangListEntity extends HttpHandlerMessageBaseEntity {

    private String count;
    /**
     * Both list fields are single strings and are not parsed into items here.
     */
    private String attentionTribelist;
    private String recommendTribelist;

    public String getAttentionTribelist() {
	return attentionTribelist;
    }

    public void setAttentionTribelist(String attentionTribelist) {
	this.attentionTribelist = attentionTribelist;
    }

    public String getRecommendTribelist() {
	return recommendTribelist;
    }

    public void setRecommendTribelist(String recommendTribelist) {
	this.recommendTribelist = recommendTribelist;
    }

    public String getCount() {
	return count;
    }

    public void setCount(String count) {
	this.count = count;
    }

    @Override
    public String toString() {
	return "BangListEntity [count=" + count + ", attentionTribelist="
		+ attentionTribelist + ", recommendTribelist="
		+ recommendTribelist + "]";
    }

}
