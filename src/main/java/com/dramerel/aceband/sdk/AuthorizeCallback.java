/*
 * Reports authorization as two strings on success or as an exception on failure.
 */
package com.dramerel.aceband.sdk;

/**
 * 授权验证回调
 */
public interface AuthorizeCallback {
    void onComplete(String scode, String expire);

    void onError(Exception e);
}
