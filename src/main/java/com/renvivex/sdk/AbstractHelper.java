/*
 * Base class that gives helpers such as SDKSystemHelperEx a sendCommand, which forwards each
 * SDKParsable request to the OpenSDK singleton and returns its SDKResponse.
 */
package com.renvivex.sdk;

import com.renvivex.sdk.internal.model.SDKParsable;
import com.renvivex.sdk.internal.model.SDKResponse;

/**
 * 帮助类的基类，定义一些基本的方法
 */
public abstract class AbstractHelper {

    /**
     * 发送一个指令到板子
     *
     * @param request 请求
     * @return 返回Response
     */
    protected SDKResponse sendCommand(SDKParsable request) {
        return OpenSDK.getInstance().sendCommand(request);
    }
}
