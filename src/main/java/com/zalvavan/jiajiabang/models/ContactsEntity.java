/*
 * Parses two string lists from JSON: each non-null element of "norel" goes to norel and each
 * non-null element of "fail" goes to yrel, both converted with toString.
 */
package com.zalvavan.jiajiabang.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsEntity extends BaseEntity {

    private static final long serialVersionUID = 1054651668638274593L;
    
    public ArrayList<String> norel = new ArrayList<String>();
    
    public ArrayList<String> yrel = new ArrayList<String>();

    @Override
    public void initWithJson(JSONObject json) {
        JSONArray ja = json.optJSONArray("norel");
        if (ja != null){
            for (int i = 0; i < ja.length(); i++){
                // Numbers and nested values are kept in string form, so 123 becomes "123"; a
                // missing array adds nothing, and the lists are only appended to.
                Object obj = ja.opt(i);
                if (obj != null){
                    norel.add(obj.toString());
                }
            }
        }
        JSONArray jb = json.optJSONArray("fail");
        if (jb != null){
            for (int i = 0; i < jb.length(); i++){
                Object obj = jb.opt(i);
                if (obj != null){
                    yrel.add(obj.toString());
                }
            }
        }
    }

}
