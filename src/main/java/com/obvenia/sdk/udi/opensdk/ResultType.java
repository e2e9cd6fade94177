/*
 * Holds the value under a JSON object's result key, typed by T.
 */
package com.obvenia.sdk.udi.opensdk;

import com.alibaba.fastjson.annotation.JSONField;

public class ResultType <T> {
    @JSONField(name = "result")
    public T result;
}
