/*
 * Placeholder block built with a null label and enabled set to false.
 */
package com.galvoto.kiddocode.model;

public class EmptyBlock extends Block {
    public EmptyBlock() {
        super(null, false);
    }
}
