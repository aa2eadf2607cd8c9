package com.galvoto.kiddocode.ui;

/**
 * Told when a program opened by openFileWithCallback has finished opening; error is null when it
 * opened.
 */
public interface FileResultCallback {
    void onResult(String fileName, String error);
}
