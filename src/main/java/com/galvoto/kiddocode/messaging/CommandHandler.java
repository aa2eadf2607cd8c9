package com.galvoto.kiddocode.messaging;

/**
 * A CommandHandler dispatches a command to the appropriate processing function.
 * There is a chain of handlers; Any which cannot handle the command should
 * pass it to their defined next handler.
 */

public class CommandHandler {

    /**
     * The next CommandHandler in this chain.
     */

    public CommandHandler next;

    /**
     * The listener to incoming commands.
     */

    protected CommandListener listener;

    /**
     * Initilize a command handler.
     */

    public CommandHandler(CommandListener listener) {
        next = null;
        this.listener = listener;
    }

    /**
     * Return true if the command was handled, false otherwise.
     * @param cmd the command
     * @param result the command result
     */

    protected boolean handle(String cmd, StringBuilder result) {
        // The base claims nothing, so a plain CommandHandler only forwards.
        return false;
    }

    /**
     * Dispatch the command to the appropriate handler.
     * @param cmd the command
     * @param result the command result
     */

    public void dispatch(String cmd, StringBuilder result) {
        // A handler that claims the command ends the chain here, so later handlers never see it
        // even if they would also match.
        if (handle(cmd, result)) {
            return;
        }

        // The last handler has no next, so a command no handler claims is dropped without error.
        if (next != null) {
            next.dispatch(cmd, result);
        }
    }

}
