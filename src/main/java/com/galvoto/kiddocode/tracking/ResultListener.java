/*
 * Callback that receives one result as a string.
 */
package com.galvoto.kiddocode.tracking;

public interface ResultListener {
    void onResult(String result);
}
