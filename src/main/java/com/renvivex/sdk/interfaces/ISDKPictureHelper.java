/*
 * Declares the value types used by the picture-helper API: enums for colour range, reset level,
 * aspect ratio, picture mode, colour temperature, HDR type, colour space and colour depth, plus a
 * callback interface for VGA auto-adjust progress. Five of the nine enums implement SDKParsable,
 * while SDKRESETSolution, SDKSolution, SDKPictureMode and SDKColorTemp do not. Constants take
 * ordinals in declaration order, so inserting or reordering one shifts ordinal() for every
 * constant after it.
 */
package com.renvivex.sdk.interfaces;

import com.renvivex.sdk.internal.model.SDKParsable;

/**
 * <p>
 * Description:PictureHelper的相关接口
 */

public interface ISDKPictureHelper {

    enum EnumPictureColorRange implements SDKParsable {
        COLOR_RANGE_FULL,
        COLOR_RANGE_LIMIT,
        COLOR_RANGE_AUTO;//only for tv source
    }


    enum SDKRESETSolution {
        /**
         * 副屏恢复出厂设置下，保留授权信息
         */
        RESET_LEVEL_CUSTOMER_1,
        /**
         * 副屏恢复出厂设置下，不保留授权信息
         */
        RESET_LEVEL_CUSTOMER_2
    }

    /**
     * 画面比例
     */
    enum SDKSolution {
        SOLUTION_16_9,
        SOLUTION_4_3,
        SOLUTION_P2P,
        SOLUTION_AUTO
    }

    /**
     * 图像模式
     */
    enum SDKPictureMode {
        PICTURE_NORMAL,     // 标准
        PICTURE_DYNAMIC,    // 动态
        PICTURE_VIVID,      // 鲜艳
        PICTURE_SOFT,       // 柔和
        PICTURE_USER,       // 用户
        PICTURE_RETAIL,     // 零售
        PICTURE_MOVIE,      // 电影
        PICTURE_READING,    // 看文章
        PICTURE_SPORTS      // 运动
    }
    /**
     * 色温模式
     */
    enum SDKColorTemp {
        MS_COLOR_TEMP_COOL,
        MS_COLOR_TEMP_NATURE,
        MS_COLOR_TEMP_WARM,
        MS_COLOR_TEMP_USER
    }

    /**
     * Vga自动调整过程回调
     */
    interface VGAAutoSetListener {
        /**
         * autoStart marks the beginning of an adjust run, and the two end callbacks tell a
         * successful run from a failed one.
         */
        void autoStart();

        void autoEndSucceed();

        void autoEndFailed();
    }

    enum HdrType implements SDKParsable {
        OFF,
        HDR_10,
        HDR_DOLBY
    }

    /**
     * Entries are grouped by standard (BT601, BT709, BT2020), each in YUV or RGB and in limited or
     * full form, with standalone spaces after them. UNKNOWN comes first, so its ordinal is 0.
     */
    enum ColorSpace implements SDKParsable {
        UNKNOWN,
        BT601_YUV_LIMITED,
        BT601_YUV_FULL,
        BT601_RGB_LIMITED,
        BT601_RGB_FULL,
        NTSC1953,
        BT470_SYSTEM_M,
        BT470_SYSTEM_BG,
        BT709_YUV_LIMITED,
        BT709_YUV_FULL,
        BT709_RGB_LIMITED,
        BT709_RGB_FULL,
        BT2020_YUV_LIMITED,
        BT2020_YUV_FULL,
        BT2020_RGB_LIMITED,
        BT2020_RGB_FULL,
        REC709,
        SMPT170M,
        SMPT240M,
        BT878,
        XVYCC,
        JPEG,
        RGB,
        DCI_P3,
        SRGB,
        ADOBE,
    }

    /**
     * A separate list whose names carry the HDMI_IF_CLRSPC_ prefix. Most colorimetries appear in
     * 444, 422 and 420 variants, and the BT_2020 entries split further into constant and
     * non-constant luminance forms.
     */
    enum ColorSpace9950 implements SDKParsable {
        HDMI_IF_CLRSPC_UNKNOW,
        HDMI_IF_CLRSPC_YC444_601,
        HDMI_IF_CLRSPC_YC422_601,
        HDMI_IF_CLRSPC_YC420_601,
        HDMI_IF_CLRSPC_YC444_709,
        HDMI_IF_CLRSPC_YC422_709,
        HDMI_IF_CLRSPC_YC420_709,
        HDMI_IF_CLRSPC_XVYC444_601,
        HDMI_IF_CLRSPC_XVYC422_601,
        HDMI_IF_CLRSPC_XVYC420_601,
        HDMI_IF_CLRSPC_XVYC444_709,
        HDMI_IF_CLRSPC_XVYC422_709,
        HDMI_IF_CLRSPC_XVYC420_709,
        HDMI_IF_CLRSPC_sYCC444_601,
        HDMI_IF_CLRSPC_sYCC422_601,
        HDMI_IF_CLRSPC_sYCC420_601,
        HDMI_IF_CLRSPC_Adobe_YCC444_601,
        HDMI_IF_CLRSPC_Adobe_YCC422_601,
        HDMI_IF_CLRSPC_Adobe_YCC420_601,
        HDMI_IF_CLRSPC_YUV_NO_DATA,
        HDMI_IF_CLRSPC_Adobe_sYUV,
        HDMI_IF_CLRSPC_RGB,
        HDMI_IF_CLRSPC_Adobe_RGB,
        HDMI_IF_CLRSPC_BT_2020_RGB_non_const_luminous,
        HDMI_IF_CLRSPC_BT_2020_RGB_const_luminous,
        HDMI_IF_CLRSPC_BT_2020_YCC444_non_const_luminous,
        HDMI_IF_CLRSPC_BT_2020_YCC422_non_const_luminous,
        HDMI_IF_CLRSPC_BT_2020_YCC420_non_const_luminous,
        HDMI_IF_CLRSPC_BT_2020_YCC444_const_luminous,
        HDMI_IF_CLRSPC_BT_2020_YCC422_const_luminous,
        HDMI_IF_CLRSPC_BT_2020_YCC420_const_luminous,
    }

    /**
     * UNKNOWN takes ordinal 0, and the widths run 8, 10, 12, 16 with no 14-bit entry.
     */
    enum ColorDepth implements SDKParsable {
        UNKNOWN,
        BIT_WIDTH_8,
        BIT_WIDTH_10,
        BIT_WIDTH_12,
        BIT_WIDTH_16
    }

}
