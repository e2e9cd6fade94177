/*
 * Downloads a URL's body into a local file, handling a download_warning cookie whose value must be
 * sent back as a confirm query parameter. downloadFileFromDrive makes both requests itself and
 * reads cookies from the process-wide default CookieHandler. DownloadFile makes only the first
 * request and returns a map holding a new CookieManager filled from the Set-Cookie headers, plus
 * the confirm code. DownloadFile2 sends that manager's cookies with a second request and streams
 * the response to disk.
 */
package com.belrorel.agent.commons.mock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MockTools {
    public static void downloadFileFromDrive(String url, String destFile) throws IOException {
        URL obj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

        conn.setRequestMethod("GET");
        conn.connect();
        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");

        // The first response's cookies reach this store only through the default CookieHandler
        // that HttpURLConnection uses, so one must already be installed as a CookieManager.
        CookieManager cm = (CookieManager)CookieHandler.getDefault();

        // append the confirm code of a download_warning cookie to the url
        for(HttpCookie cookie : cm.getCookieStore().getCookies()){
            String cookieName = cookie.getName();
            String confirmCode = cookie.getValue();
            if(StringUtils.startsWithIgnoreCase(cookieName, "download_warning")){
                // Each matching cookie appends another parameter; "&" expects an existing query
                // string, so "...?id=x" with value "abc" becomes "...?id=x&confirm=abc".
                url = url + "&confirm=" + confirmCode;
            }
        }

        obj = new URL(url);
        conn = (HttpURLConnection) obj.openConnection();

        conn.setRequestMethod("GET");
        conn.connect();

        File f = new File(destFile);
        try (FileOutputStream fos = new FileOutputStream(f);
             InputStream in = conn.getInputStream()) {
        conn.getContentLength();

        byte[] buffer = new byte[1024];
        int count = 0;
        // Copies in 1024-byte chunks until read returns -1 at end of stream.
        while ((count = in.read(buffer)) > 0)   {
            fos.write(buffer, 0, count);
        }
        fos.close();
        }
    }

    public static HashMap DownloadFile(String urlStr, String destFile) throws IOException {
        URL obj;
        HttpURLConnection conn;

        CookieManager cm = new CookieManager();

        obj = new URL(urlStr);
        conn = (HttpURLConnection) obj.openConnection();

        conn.setRequestMethod("GET");
        conn.connect();
        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");

        String confirmCode = null;
        if(cookies != null)
        {
            for( String strCookie : cookies)
            {
                // Only the first cookie parsed from each Set-Cookie header is kept.
                HttpCookie cookie = HttpCookie.parse(strCookie).get(0);
                cm.getCookieStore().add(null, cookie);

                // For "download_warning_1=AbC; Path=/", splitting on ";" then "=" yields "AbC"; if
                // several headers match, the last one wins.
                if(StringUtils.startsWithIgnoreCase(strCookie, "download_warning"))
                {
                    String[] splitParams = StringUtils.split(strCookie, ";");
                    String[] confirmParams = StringUtils.split(splitParams[0], "=");
                    confirmCode = confirmParams[1];
                }
            }
        }

        // The map is raw: "msCookieManager" maps to the CookieManager and "confirm" to the code,
        // or null when no download_warning cookie arrived.
        HashMap resultMap = new HashMap();
        resultMap.put("msCookieManager", cm);
        resultMap.put("confirm", confirmCode);

        return resultMap;
    }

    /**
     * Streams the body of urlStr into destFile, replacing any existing file; the cookies in cm are
     * sent with the request.
     */
    public static void DownloadFile2(String urlStr, String destFile, CookieManager cm) throws IOException {
        URL obj = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

        conn.setRequestMethod("GET");
        // Builds one header such as "a=1; b=2"; an empty store sends an empty value.
        conn.setRequestProperty("Cookie", cm.getCookieStore().getCookies().stream()
                .map(cookie -> cookie.getName() + "=" + cookie.getValue()).collect(Collectors.joining("; ")));
        conn.connect();

        File f = new File(destFile);
        try (FileOutputStream fos = new FileOutputStream(f);
             InputStream in = conn.getInputStream()) {
        conn.getContentLength();

        byte[] buffer = new byte[1024];
        int count = 0;
        while ((count = in.read(buffer)) > 0)   {
            fos.write(buffer, 0, count);
        }
        fos.close();
        }
    }

}
