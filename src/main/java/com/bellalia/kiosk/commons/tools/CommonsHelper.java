package com.bellalia.kiosk.commons.tools;

import java.io.File;

/**
 * Static helpers shared by the tools package.
 */
public class CommonsHelper {
    /**
     * 返回传入的路径，不做任何处理
     *
     * @param fn 目前路径
     * @return 传入的路径
     */
    public static File normalazie(File fn) {
        return fn;
    }

    /**
     * Null until some code assigns an implementation, so readers must handle null.
     */
    public static IImageConverter imageConverterImpl = null;
}
