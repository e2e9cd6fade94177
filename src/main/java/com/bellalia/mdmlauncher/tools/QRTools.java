package com.bellalia.mdmlauncher.tools;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRTools {
    static Logger log = LoggerFactory.getLogger(QRTools.class);

    private static final int QR_SIZE = 512;

    /**
     * QR code of an enrollment, drawn in the given color ("#rrggbb") on white. For type "url" the
     * code holds the URL itself (with "tag" as a query parameter when given); for any other type it
     * holds {"type", "data", "tag"} as JSON. Null when encoding fails.
     */
    public static Bitmap generateQRCodeEnrol(String type, String data, String tag, String color) {
        try {
            String content;
            if (StringUtils.equalsIgnoreCase(type, "url")) {
                content = data;
                if (StringUtils.isNotEmpty(tag))
                    content += (data.contains("?") ? "&" : "?") + "tag=" + URLEncoder.encode(tag, "UTF-8");
            } else {
                content = new JSONObject().put("type", type).put("data", data).put("tag", tag).toString();
            }
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            int fg = Color.parseColor(color);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? fg : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }
}
