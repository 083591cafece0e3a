/*
 * Common parent of the JSON-backed models: each subclass fills its own public fields from a
 * JSONObject in initWithJson, and Serializable lets instances be serialized.
 */
package com.zalvavan.jiajiabang.models;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseEntity implements Serializable {

    private static final long serialVersionUID = 5478269796773170329L;

    public abstract void initWithJson(JSONObject jsonObject);

}
