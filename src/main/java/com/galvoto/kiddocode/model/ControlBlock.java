/*
 * Block holding interaction callbacks and flags. Each constructor fills one combination: a toggle
 * with a BooleanListener, a click with a long-click action, or a possibly nested block with a
 * click and an optional end action. Every constructor starts enabled. The action constructors
 * switch enabled off when disabled is true, while the toggle constructor leaves disabled false and
 * enabled true.
 */
package com.galvoto.kiddocode.model;

public class ControlBlock extends Block {
    public ControlBlock(String label, boolean toggleable, BooleanListener listener) {
        super(label, true);
        this.toggleable = toggleable;
        this.listener = listener;
    }
    public ControlBlock(String label, boolean disabled, Action onClick, Action onLongClick) {
        super(label, true);
        this.disabled = disabled;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        if (disabled) this.enabled = false;
    }
    public ControlBlock(String label, boolean nested, boolean disabled, Action onClick, Action onEnd) {
        super(label, true);
        this.nested = nested;
        this.disabled = disabled;
        this.onClick = onClick;
        this.onEnd = onEnd;
        if (disabled) this.enabled = false;
    }
    public ControlBlock(String label, boolean nested, boolean disabled, Action onClick) {
        super(label, true);
        this.nested = nested;
        this.disabled = disabled;
        this.onClick = onClick;
        if (disabled) this.enabled = false;
    }
    public BooleanListener listener;
    public boolean toggleable;
    public boolean disabled;
    public boolean nested;
    public Action onClick;
    public Action onEnd;
    public Action onLongClick;
}
