/*
 * Static helpers for stream URLs and connectivity: making a possibly relative link absolute,
 * checking whether a usable network exists, and probing a URL with an HTTP HEAD request. No state
 * is kept; isUrlReachable does network I/O, which Android does not allow on the main thread.
 */
package com.stream.alquran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

public final class NetworkUtils {

    /**
     * Absolute http, https or rtsp links, in any case, are returned unchanged. Anything else is
     * resolved against base, so "b.mp3" against a base ending in "/a/list.m3u" becomes
     * ".../a/b.mp3". A null url, a syntax error, or a result URLUtil rejects gives an empty
     * string.
     */
    public static String resolveUrl(String url, String base) {
        String result = "";
        if(url != null) {
            boolean http = false;
            boolean https = false;
            boolean rtsp = false;
            if (url.length() > 4 && "http:".equalsIgnoreCase(url.substring(0, 5))) {
                http = true;
            } else if (url.length() > 5 && "https:".equalsIgnoreCase(url.substring(0, 6))) {
                https = true;
            } else if (url.length() > 4 && "rtsp:".equalsIgnoreCase(url.substring(0, 5))) {
                rtsp = true;
            }
            if(http || https || rtsp)
                result = url;
            else
                try {
                    URI resolved = (new URI(base)).resolve(new URI(url));
                    if (resolved != null) {
                        result = resolved.toString();
                        if (!URLUtil.isValidUrl(result))
                            result = "";
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    result = "";
                }
        }
        return result;
    }

    /**
     * A non-roaming Wi-Fi or Ethernet network returns true without checking isConnected. Any other
     * case, roaming included, falls back to whether the active network reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        boolean onWifiOrEthernet = networkInfo != null && !networkInfo.isRoaming() && (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET || networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        if(!onWifiOrEthernet) {
            NetworkInfo currentNetworkInfo = getActiveNetworkInfo(context);
            boolean connected = false;
            if (currentNetworkInfo != null) {
                connected = currentNetworkInfo.isConnected();
            }
            return connected;
        } else {
            return true;
        }
    }

    /**
     * Only a 200 reply to HEAD counts; other statuses, URI or URL syntax errors, and I/O failures
     * give false, with the stack trace printed.
     */
    public static boolean isUrlReachable(String url) {
        boolean reachable = false;
        if(url != null && url.length() > 0) {
            try {
                HttpURLConnection uc = (HttpURLConnection) (new URI(url)).toURL().openConnection();
                try {
                    uc.setRequestMethod("HEAD");
                    reachable = uc.getResponseCode() == 200;
                } catch(Throwable throwable) {
                    uc.disconnect();
                    throw throwable;
                }
                uc.disconnect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return reachable;
    }

    /**
     * Returns null when no network is active, which both callers above treat as offline.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

}
