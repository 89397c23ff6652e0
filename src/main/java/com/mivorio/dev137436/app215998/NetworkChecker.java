package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network checks for the feed service: a quick probe of a host and the connectivity state. Whether
 * the app holds ACCESS_NETWORK_STATE is checked once by the caller and kept here.
 */
public final class NetworkChecker {

    public static boolean permissionChecked = false;
    public static boolean hasNetworkStatePermission = false;

    /**
     * True if the URL answers with any HTTP status within a few seconds.
     */
    public static boolean isReachable(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode() > 0;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
