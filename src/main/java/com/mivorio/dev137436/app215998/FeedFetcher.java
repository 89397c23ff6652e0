/*
 * Turns YouTube API responses into entry rows of one channel. fetchChannel looks up the channel's
 * uploads playlist and hands off to the playlist path, while fetchPlaylistItems and fetchSearch
 * both page through results in fetchPages. Every HTTP call goes through get, which appends the API
 * key and, on failure, records a code and message through setError before returning null, so
 * callers just return false. error and errorMessage hold the last failure and are not cleared by a
 * later successful fetch.
 */
package com.mivorio.dev137436.app215998;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads a feed from the YouTube Data API v3 (channels, playlistItems or search) and writes each
 * video as an entry row of the channel through YouTubeFeedProvider. On failure the fetch methods
 * return false and errorMessage tells why.
 */
public class FeedFetcher {

    /**
     * Error codes kept in error; setError maps each to a string resource, and any code without its
     * own case (ERROR_API or an unknown one) gets the generic API message with the API's text
     * inserted.
     */
    static final int ERROR_CONNECTION = 10;
    static final int ERROR_RESPONSE = 20;
    static final int ERROR_API_KEY = 30;
    static final int ERROR_QUOTA = 31;
    static final int ERROR_NOT_FOUND = 40;
    static final int ERROR_API = 50;
    static final int ERROR_UNSUPPORTED_URL = 51;

    private final Context context;
    public String apiKey;
    public String errorMessage;
    int error;

    public FeedFetcher(Context context) {
        this.context = context;
        apiKey = context.getString(R.string.youtube_api_key);
    }

    public void setError(int error) {
        setError(error, null);
    }

    /**
     * apiMessage is used only by the default branch and ignored for known codes; a null one
     * becomes an empty string so the format argument is never null.
     */
    private void setError(int error, String apiMessage) {
        this.error = error;
        switch (error) {
            case ERROR_CONNECTION:
                errorMessage = context.getString(R.string.youtube_error_connection);
                break;
            case ERROR_RESPONSE:
                errorMessage = context.getString(R.string.youtube_error_response);
                break;
            case ERROR_API_KEY:
                errorMessage = context.getString(R.string.youtube_error_api_key);
                break;
            case ERROR_QUOTA:
                errorMessage = context.getString(R.string.youtube_error_quota);
                break;
            case ERROR_NOT_FOUND:
                errorMessage = context.getString(R.string.youtube_error_not_found);
                break;
            case ERROR_UNSUPPORTED_URL:
                errorMessage = context.getString(R.string.youtube_error_unsupported_url);
                break;
            default:
                errorMessage = context.getString(R.string.youtube_error_api, apiMessage == null ? "" : apiMessage);
                break;
        }
    }

    /**
     * Finds the channel's uploads playlist and reads it.
     */
    public boolean fetchChannel(Uri uri, long channelId, ContentResolver resolver) {
        Uri request = uri.buildUpon().appendQueryParameter("part", "contentDetails").build();
        JSONObject response = get(request);
        if (response == null) {
            return false;
        }
        JSONArray items = response.optJSONArray("items");
        // Only the first channel in items is used; a missing items array, channel or uploads id
        // all end as ERROR_NOT_FOUND.
        JSONObject channel = items == null ? null : items.optJSONObject(0);
        String uploads = null;
        if (channel != null) {
            JSONObject contentDetails = channel.optJSONObject("contentDetails");
            JSONObject playlists = contentDetails == null ? null : contentDetails.optJSONObject("relatedPlaylists");
            uploads = playlists == null ? null : playlists.optString("uploads", null);
        }
        if (uploads == null) {
            setError(ERROR_NOT_FOUND);
            return false;
        }
        // Swaps the last path segment for playlistItems and drops the original query, so the
        // channel lookup's parameters do not carry over: the path /youtube/v3/channels has its
        // last slash at index 11, keeps /youtube/v3/ and becomes /youtube/v3/playlistItems with
        // only playlistId set.
        String path = uri.getPath();
        Uri playlistUri = uri.buildUpon()
                .path(path.substring(0, path.lastIndexOf('/') + 1) + "playlistItems")
                .clearQuery()
                .appendQueryParameter("playlistId", uploads)
                .build();
        return fetchPlaylistItems(playlistUri, channelId, resolver);
    }

    public boolean fetchPlaylistItems(Uri uri, long channelId, ContentResolver resolver) {
        return fetchPages(uri, false, channelId, resolver);
    }

    public boolean fetchSearch(Uri uri, long channelId, ContentResolver resolver) {
        return fetchPages(uri, true, channelId, resolver);
    }

    /**
     * Requests pages of up to 50 results and follows nextPageToken until a response has none; a
     * failure on any page returns false, but rows inserted from earlier pages stay.
     */
    private boolean fetchPages(Uri uri, boolean search, long channelId, ContentResolver resolver) {
        String pageToken = null;
        do {
            Uri.Builder builder = uri.buildUpon()
                    .appendQueryParameter("part", "snippet")
                    .appendQueryParameter("maxResults", "50");
            if (pageToken != null) {
                builder.appendQueryParameter("pageToken", pageToken);
            }
            JSONObject response = get(builder.build());
            if (response == null) {
                return false;
            }
            JSONArray items = response.optJSONArray("items");
            // A null item, an item without a snippet or one without a video id is skipped rather
            // than failing the page.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                JSONObject snippet = item == null ? null : item.optJSONObject("snippet");
                if (snippet == null) {
                    continue;
                }
                // search results name the video in id.videoId (channels and playlists there have
                // none), playlist items in snippet.resourceId.videoId
                JSONObject idObject = search ? item.optJSONObject("id") : snippet.optJSONObject("resourceId");
                String videoId = idObject == null ? null : idObject.optString("videoId", null);
                if (videoId == null) {
                    continue;
                }
                // One row per video, tied to the channel by channel_id; last_update is stamped
                // with the fetch time, while pubdate comes from the API's publishedAt.
                ContentValues values = new ContentValues();
                values.put("channel_id", Long.valueOf(channelId));
                values.put("title", snippet.optString("title"));
                values.put("video_id", videoId);
                values.put("description", snippet.optString("description"));
                values.put("pubdate", toPubdate(snippet.optString("publishedAt")));
                values.put("thumb", thumbnailUrl(snippet.optJSONObject("thumbnails")));
                values.put("last_update", DateUtils.formatNow());
                resolver.insert(YouTubeFeedContract.EntryUris.CONTENT_URI, values);
            }
            // optString with a null fallback returns null when the key is absent, which ends the
            // loop after the last page.
            pageToken = response.optString("nextPageToken", null);
        } while (pageToken != null);
        return true;
    }

    /**
     * The API's RFC 3339 time (UTC, "Z") in the tables' format; the time of reading if it is
     * missing or malformed.
     */
    private static String toPubdate(String publishedAt) {
        // The pattern stops at whole seconds and parse(String) ignores whatever follows, so the
        // trailing Z and any fraction of a second are dropped; UTC is set here because the Z
        // itself is never read.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = format.parse(publishedAt);
        } catch (ParseException e) {
            date = new Date();
        }
        return DateUtils.format(date);
    }

    private static String thumbnailUrl(JSONObject thumbnails) {
        if (thumbnails != null) {
            // The first size that has a url wins, in the order medium, high, default; no match or
            // no thumbnails object gives an empty string.
            String[] sizes = {"medium", "high", "default"};
            for (String size : sizes) {
                JSONObject thumbnail = thumbnails.optJSONObject(size);
                if (thumbnail != null && thumbnail.optString("url", null) != null) {
                    return thumbnail.optString("url");
                }
            }
        }
        return "";
    }

    /**
     * GETs the request with the API key and returns the parsed JSON, or null after setting the
     * error: no connection, an unreadable answer, or the API's error object.
     */
    private JSONObject get(Uri request) {
        // The key is appended per request, so callers build URIs without it; a null or empty key
        // leaves the parameter off.
        if (apiKey != null && !apiKey.equals("")) {
            request = request.buildUpon().appendQueryParameter("key", apiKey).build();
        }
        HttpURLConnection connection = null;
        int code;
        String body;
        try {
            connection = (HttpURLConnection) new URL(request.toString()).openConnection();
            // 10 s to connect and 20 s to read; a timeout is an IOException and so becomes
            // ERROR_CONNECTION.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            code = connection.getResponseCode();
            // Error statuses carry their body on the error stream, which can be null; the empty
            // body then fails JSON parsing and leaves json null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = in == null ? "" : HttpUtils.readString(in);
        } catch (IOException e) {
            setError(ERROR_CONNECTION);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            json = null;
        }
        JSONObject apiError = json == null ? null : json.optJSONObject("error");
        // Any HTTP error status, or an error object inside a successful body, is handled as an API
        // error; only a successful status with unparsable text falls to ERROR_RESPONSE below.
        if (code >= 400 || apiError != null) {
            setApiError(code, apiError);
            return null;
        }
        if (json == null) {
            setError(ERROR_RESPONSE);
        }
        return json;
    }

    /**
     * Maps the API's error object ({"error":{"code","message","errors":[{"reason"}]}}) to a
     * message.
     */
    private void setApiError(int httpCode, JSONObject apiError) {
        // The error object's code wins over the HTTP status when present; reason comes from the
        // first errors entry only and stays empty when there is none.
        int code = httpCode;
        String message = null;
        String reason = "";
        if (apiError != null) {
            code = apiError.optInt("code", httpCode);
            message = apiError.optString("message", null);
            JSONArray errors = apiError.optJSONArray("errors");
            JSONObject first = errors == null ? null : errors.optJSONObject(0);
            if (first != null) {
                reason = first.optString("reason");
            }
        }
        // Checked in order, quota reasons first: a 403 with reason quotaExceeded becomes
        // ERROR_QUOTA, a 403 with no reason becomes ERROR_API_KEY, and a 404 or any reason ending
        // in NotFound becomes ERROR_NOT_FOUND.
        if (reason.equals("quotaExceeded") || reason.equals("dailyLimitExceeded") || reason.equals("rateLimitExceeded")) {
            setError(ERROR_QUOTA);
        } else if (reason.equals("keyInvalid") || reason.equals("keyExpired") || reason.equals("forbidden")
                || reason.equals("dailyLimitExceededUnreg")
                || (code == HttpURLConnection.HTTP_FORBIDDEN && reason.equals(""))) {
            setError(ERROR_API_KEY);
        } else if (code == HttpURLConnection.HTTP_NOT_FOUND || reason.endsWith("NotFound")) {
            setError(ERROR_NOT_FOUND);
        } else {
            // Anything else keeps the API's message, or falls back to text such as HTTP 500 built
            // from the code.
            setError(ERROR_API, message == null ? "HTTP " + code : message);
        }
    }
}
