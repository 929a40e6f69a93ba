package com.common.codec;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for use as one part of a request URL.
 */
public class TextCodec {

    public static String encode(String text, Context context) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }
}
