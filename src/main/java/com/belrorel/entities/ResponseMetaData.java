/*
 * Generic response envelope holding a result string, an optional message and a map of named
 * values. It is serialized with its class name under "@class", and null fields such as an unset
 * message are left out. Callers build it through the varargs constructors or through the success
 * and failure factories.
 */
package com.belrorel.entities;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;

import org.apache.commons.collections4.keyvalue.DefaultMapEntry;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,include = JsonTypeInfo.As.PROPERTY,property = "@class")
public class ResponseMetaData {
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILURE = "FAILURE";
	HashMap<String, Object> data = new HashMap<String, Object>();
	private String result;
	private String message;

	public ResponseMetaData() {

	}

	/**
	 * Each entry key is cast to String, so a non-String key throws ClassCastException; when keys
	 * repeat, the later entry wins.
	 */
	public ResponseMetaData(String result, DefaultMapEntry... entrys) {
		this.result = result;

		for (DefaultMapEntry entry : entrys) {
			data.put((String) entry.getKey(), entry.getValue());
		}

	}

	public ResponseMetaData(DefaultMapEntry... entrys) {
		this.result = "SUCCESS";

		for (DefaultMapEntry entry : entrys) {
			data.put((String) entry.getKey(), entry.getValue());
		}

	}

	public HashMap<String, Object> getData() {
		return data;
	}

	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
	

   public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * This resolves to the (String, DefaultMapEntry...) constructor with no entries, giving result
	 * "SUCCESS" and an empty data map.
	 */
	public static ResponseMetaData success()
   {
	   return new ResponseMetaData("SUCCESS");
	   
   }

   public static ResponseMetaData failure(String message)
   {
	   ResponseMetaData data =  new ResponseMetaData("FAILURE");
	   data.setMessage(message);
	   return data;
   }
}
