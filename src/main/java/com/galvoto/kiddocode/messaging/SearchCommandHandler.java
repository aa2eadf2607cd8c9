/*
 * Keeps a BlockRegistry in step with block and variable events, sent as search-JSON followed by a
 * JSON object. The cmd key selects the registry call: block created, deleted or changed, variable
 * created or renamed, or a new search count. The other keys of the object supply the arguments for
 * that call.
 */
package com.galvoto.kiddocode.messaging;

import com.galvoto.kiddocode.util.BlockRegistry;

import org.json.JSONObject;

public class SearchCommandHandler extends CommandHandler {

    private BlockRegistry search;

    public SearchCommandHandler(BlockRegistry search, CommandListener listener) {
        super(listener);
        this.search = search;
    }

    @Override
    protected boolean handle(String msg, StringBuilder result) {
        // result is cleared on every call, including for messages that are then passed on to other
        // handlers.
        result.setLength(0);

        String[] parts = msg.split(",", -1);
        if (parts[0].startsWith("search-JSON")) {
            try {
                String remainder = msg.replaceFirst("^search-JSON,", "");
                JSONObject map = new JSONObject(remainder);
                if (map.has("cmd")) {
                    String cmd = map.getString("cmd");
                    if (cmd.equals("blockCreated")) {
                        String blockId = map.getString("blockId");
                        String type = map.getString("type");
                        String name = map.getString("value");
                        search.addEntry(blockId, type, name);
                    } else if (cmd.equals("blockDeleted")) {
                        String blockId = map.getString("blockId");
                        search.removeEntry(blockId);
                    } else if (cmd.equals("blockChanged")) {
                        String blockId = map.getString("blockId");
                        String oldValue = map.getString("oldValue");
                        String newValue = map.getString("newValue");
                        search.renameEntry(blockId, oldValue, newValue);
                    } else if (cmd.equals("variableCreated")) {
                        String name = map.getString("name");
                        search.addVariable(name);
                    } else if (cmd.equals("variableRenamed")) {
                        String curName = map.getString("oldName");
                        String newName = map.getString("newName");
                        search.renameVariable(curName, newName);
                    } else if (cmd.equals("searchCount")) {
                        // count is read through getString and parsed, so "count":"7" gives 7; a
                        // non-numeric value throws NumberFormatException, which the catch logs,
                        // and the registry is not notified.
                        int count = Integer.valueOf(map.getString("count"));
                        search.notifyCountChanged(count);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any search-JSON message is claimed, even if parsing fails or cmd is missing or
            // unknown.
            return true;
        }

        return false;
    }

}
