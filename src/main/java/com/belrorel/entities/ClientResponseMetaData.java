/*
 * ResponseMetaData whose data map is written with an "@class" property on each value, so Jackson
 * can rebuild each entry as its concrete class. The constructors only delegate to the parent.
 */
package com.belrorel.entities;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;

import org.apache.commons.collections4.keyvalue.DefaultMapEntry;

public class ClientResponseMetaData extends ResponseMetaData {

    @Override
    @JsonTypeInfo(use= JsonTypeInfo.Id.CLASS,include= JsonTypeInfo.As.PROPERTY,property="@class")
    public HashMap<String, Object> getData() {
        return super.getData();
    }


    public ClientResponseMetaData() {
    }

    public ClientResponseMetaData( String message, DefaultMapEntry... entrys) {
        super(message, entrys);
    }

    public ClientResponseMetaData(DefaultMapEntry... entrys) {
        super(entrys);
    }
}
