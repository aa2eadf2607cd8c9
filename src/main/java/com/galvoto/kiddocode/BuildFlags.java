/*
 * Holds a single static DEBUG flag, set to false.
 */
package com.galvoto.kiddocode;

/**
 * Build flags
 */
public final class BuildFlags {
    public static final Boolean DEBUG = false;
}
