package com.galvoto.kiddocode.api;

/**
 * This interface allows a class to digest events coming from the API
 */
public interface ApiListener {

}
