/*
 * Base block holding a display label and an enabled flag, both public and mutable.
 */
package com.galvoto.kiddocode.model;

public class Block {
    public Block(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    public String label;
    public boolean enabled;
}
