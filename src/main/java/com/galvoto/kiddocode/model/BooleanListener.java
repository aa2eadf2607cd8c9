/*
 * Callback given a boolean, stored by ControlBlock for toggleable blocks.
 */
package com.galvoto.kiddocode.model;

public interface BooleanListener {
    void onChanged(boolean v);
}
