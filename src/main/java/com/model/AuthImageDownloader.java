/*
 * Replaces the base downloader's connection step. The URL is percent-encoded except for
 * ALLOWED_URI_CHARS and opened through AppUtil.openConnection. The connection then gets the
 * configured connect and read timeouts before the base class reads from it.
 */
package com.model;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.util.AppUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * ImageLoader's downloader for http(s) images (covers, avatars): opens them through
 * AppUtil.openConnection so they carry the login token like every other server call.
 */
public class AuthImageDownloader extends BaseImageDownloader {

    public AuthImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection conn = AppUtil.openConnection(Uri.encode(url, ALLOWED_URI_CHARS));
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }
}
