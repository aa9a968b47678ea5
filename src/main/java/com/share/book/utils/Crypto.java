/*
 * Static helpers: hex digests built by one shared routine, a day-stamp formatter, and a lookup
 * from a picked image's Uri to a file path. encode swallows any failure and returns null, while
 * encrypt passes the exception on to its caller.
 */
package com.share.book.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Digests, the request token, the day stamp and gallery paths.
 */
public class Crypto {

    /** MD5 of the text, as lower-case hex. */
    public static String encode(String text) {
        try {
            return hex("MD5", text);
        } catch (Exception e) {
            // Any failure, such as a null text, becomes a null result, so callers must check for
            // null.
            return null;
        }
    }

    /** The request token: a one-way digest of the whole request URL. */
    public static String encrypt(String url) throws Exception {
        return hex("SHA-256", url);
    }

    private static String hex(String algorithm, String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
            // Masking with 0xff turns the signed byte into 0 to 255, and %02x pads to two digits.
            // For example, byte -1 gives "ff" and byte 10 gives "0a", so an MD5 result is 32
            // characters and a SHA-256 result 64.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A day stamp, e.g. 2017-05-01. */
    public static String formatDate(Date date) {
        // A new formatter is made on each call because a shared SimpleDateFormat is not
        // thread-safe. The fixed locale keeps the digits independent of the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /** The file path of a picked image: the "_data" column of a content Uri, else the Uri's own path; null if none. */
    public static String getImagePath(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (cursor != null) {
            String path = null;
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                // getColumnIndex returns -1 when the provider has no "_data" column, which yields
                // null here instead of an exception.
                path = index < 0 ? null : cursor.getString(index);
            }
            // The cursor is closed before returning, whether or not a row was found.
            cursor.close();
            return path;
        }
        // When the query gives no cursor, the Uri's own path is returned only if a file actually
        // exists there.
        return uri.getPath() != null && new File(uri.getPath()).exists() ? uri.getPath() : null;
    }
}
