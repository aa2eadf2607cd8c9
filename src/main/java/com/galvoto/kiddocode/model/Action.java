/*
 * Callback with no arguments, stored by ControlBlock for click, long-click and end events.
 */
package com.galvoto.kiddocode.model;

public interface Action {
    void run2();
}
