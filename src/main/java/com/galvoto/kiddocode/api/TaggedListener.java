package com.galvoto.kiddocode.api;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface TaggedListener extends ApiListener {
    /**
     * code is the request's tag string; tag is the caller's object.
     */
    void onTaggedSuccess(String code, Object tag, String response);
    void onTaggedError(String code, Object tag, String errorMsg);
}
