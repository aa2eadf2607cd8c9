/*
 * Routes messages whose first comma field starts with MediaBrowser-JSON, canvas-JSON or ml-JSON.
 * The text after the prefix and comma is parsed as one JSON object and passed to the MediaManager,
 * CanvasController2 or MlCommandHandler singleton. Once a prefix matches, this handler claims the
 * message even when parsing or dispatch throws, so later handlers never see it.
 */
package com.galvoto.kiddocode.messaging;

import org.json.JSONObject;

import com.galvoto.kiddocode.canvas.CanvasController2;
import com.galvoto.kiddocode.media.MediaManager;
import com.galvoto.kiddocode.ml.MlCommandHandler;

public class JsonCommandHandler extends CommandHandler {

    public JsonCommandHandler(CommandListener listener) {
        super(listener);
    }

    @Override
    protected boolean handle(String msg, StringBuilder result) {
        // parts is used only to test the prefix; the JSON body itself contains commas, so it is
        // taken from msg as a whole.
        String[] parts = msg.split(",", -1);

        if (parts[0].startsWith("MediaBrowser-JSON")) {
            try {
                String remainder = msg.replaceFirst("^MediaBrowser-JSON,", "");
                JSONObject map = new JSONObject(remainder);

                // Objects without a cmd key, or with any other cmd value, are ignored.
                if (map.has("cmd")) {
                    String cmd = map.getString("cmd");
                    if (cmd.equals("blockCreated")) {
                        String blockId = map.getString("id");
                        String fileId = map.getString("url");
                        String fileTag = map.getString("type");
                        // A missing id, url or type key makes getString throw, which the catch
                        // below logs; no media request is made then.
                        MediaManager.getInstance().requestMedia(blockId, fileId, fileTag);
                    } else if (cmd.equals("blockClicked")) {
                        String blockId = map.getString("id");
                        MediaManager.getInstance().notifyFileHashed(blockId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        } else if (parts[0].startsWith("canvas-JSON")) {
            String remainder = msg.replaceFirst("^canvas-JSON,", "");

            try {
                JSONObject map = new JSONObject(remainder);
                CanvasController2.getInstance().dispatchCommand(map);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        } else if (parts[0].startsWith("ml-JSON")) {
            String remainder = msg.replaceFirst("^ml-JSON,", "");

            try {
                JSONObject map = new JSONObject(remainder);
                MlCommandHandler.getInstance().dispatchCommand(map);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }

        return false;
    }

}
