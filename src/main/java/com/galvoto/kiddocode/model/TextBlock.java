/*
 * Block that only shows a label; it is constructed with enabled false.
 */
package com.galvoto.kiddocode.model;

public class TextBlock extends Block {
    public TextBlock(String label) {
        super(label, false);
    }
}
