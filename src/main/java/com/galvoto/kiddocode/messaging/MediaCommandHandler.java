/*
 * Handles media-features messages. Each later field photo, robot-drawing or ml-data sets a
 * matching mark on the PhotoStore singleton. If any of them appeared, ensureLoaded is called once,
 * after all marks are set.
 */
package com.galvoto.kiddocode.messaging;

import com.galvoto.kiddocode.media.PhotoStore;

/**
 * Handle media feature commands.
 */

public class MediaCommandHandler extends CommandHandler {

    public MediaCommandHandler(CommandListener listener) {
        super(listener);
    }

    @Override
    protected boolean handle(String msg, StringBuilder result) {
        boolean handled = false;

        String[] parts = msg.split(",", -1);

        if (parts[0].startsWith("media-features")) {
            boolean needContent = false;

            for (int i = 1; i < parts.length; i++) {
                if (parts[i].equals("photo")) {
                    PhotoStore.getInstance().markLoaded();
                    needContent = true;
                } else if (parts[i].equals("robot-drawing")) {
                    PhotoStore.getInstance().markDirty();
                    needContent = true;
                } else if (parts[i].equals("ml-data")) {
                    PhotoStore.getInstance().markEdited();
                    needContent = true;
                }
            }

            if (needContent) {
                PhotoStore.getInstance().ensureLoaded();
            }

            // Any media-features message counts as handled, even with no fields or only unknown
            // ones, and result is left untouched.
            handled = true;
        }

        return handled;
    }

}
