/*
 * Handles debug commands, scratch-file writes and event notices, each sent as a comma-separated
 * message. debug-print and debug-features call the listener. createjs: writes a named text through
 * FileManager and puts the returned value into result. event-start and event-finish forward their
 * first argument. Any other first field returns false, so dispatch moves on to the next handler.
 */
package com.galvoto.kiddocode.messaging;

import android.content.Context;

import com.galvoto.kiddocode.storage.FileManager;

public class DebugCommandHandler extends CommandHandler {

    final Context context;

    public DebugCommandHandler(CommandListener listener, Context context) {
        super(listener);
        this.context = context;
    }

    @Override
    protected boolean handle(String msg, StringBuilder result) {
        // result is emptied before anything else, so a command with no output, or a write that
        // throws, leaves it empty.
        result.setLength(0);

        String[] parts = msg.split(",", -1);

        if (parts[0].startsWith("debug-")) {
            if (parts[0].equals("debug-print")) {
                // The anchored pattern strips only the leading prefix, so commas in the text
                // survive: debug-print,a,b prints a,b.
                String content = msg.replaceAll("^debug-print,", "");
                if (listener != null) listener.printDebug(content);
            } else if (parts[0].equals("debug-features")) {
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].equals("console")) {
                        listener.showConsole();
                    } else if (parts[i].equals("search")) {
                        listener.showSearch();
                    } else if (parts[i].equals("canvas")) {
                        listener.showCanvas();
                    }
                }
            }
        } else if (parts[0].startsWith("createjs:")) {
            // The split on colons is limited to three pieces, so the content keeps any further
            // colons: createjs:x:a:b gives name x and content a:b.
            String[] subparts = msg.split(":", 3);
            if (subparts.length < 3) return true;
            String name = subparts[1];
            String content = subparts[2];

            try {
                result.append(FileManager.getInstance().writeScratchText(name, content));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (parts[0].equals("event-start")) {
            if (listener != null && parts.length > 1) listener.eventStart(parts[1]);
        } else if (parts[0].equals("event-finish")) {
            if (listener != null && parts.length > 1) listener.eventFinish(parts[1]);
        } else {
            return false;
        }

        return true;
    }

}
