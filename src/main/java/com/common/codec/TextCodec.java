package com.common.codec;

import android.content.Context;

import com.app.config.EndpointConfig;

import java.io.UnsupportedEncodingException;

/**
 * Encodes a member's gid as the address of its avatar photo.
 */
public class TextCodec {

    /**
     * This is not reversible: it returns the avatar address for the gid, and a null context uses
     * the default environment.
     */
    public static String encode(String text, Context context) throws UnsupportedEncodingException {
        return EndpointConfig.getAvatarURL(text, context);
    }
}
