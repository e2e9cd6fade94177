/*
 * Declares two-way conversion between an image object and its string form.
 */
package com.bellalia.kiosk.commons.tools;

public interface IImageConverter {
    public String ImageToStr(Object img);

    public Object strToImage(String str);
}
