package com.galvoto.kiddocode.messaging;

import com.galvoto.kiddocode.api.TaggedListener;
import com.galvoto.kiddocode.api.WebServiceClient;

/**
 * Server commands.
 */

public class ServerCommandHandler extends CommandHandler implements TaggedListener {

    /**
     * The server interface.
     */

    private final WebServiceClient hub;

    /**
     * The current channel ID.
     */

    private final String channelId;

    /**
     * The channel name.
     */

    private final String channelName;

    /**
     * Initialize a server command handler.
     */

    public ServerCommandHandler(WebServiceClient hub, String channelId, String channelName, CommandListener listener) {
        super(listener);
        this.hub = hub;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    /**
     * Return true if the command was handled, false otherwise.
     * @param msg the command
     */

    @Override
    protected boolean handle(String msg, StringBuilder result) {
        result.setLength(0);

        String[] parts = msg.split(",", -1);

        // Every server- command is claimed, but only server-send-message acts; the rest are
        // dropped without notice.
        if (parts[0].startsWith("server-")) {
            if (parts[0].equals("server-send-message")) {
                // Only the leading tag is removed, so commas in the message body are kept and sent
                // unchanged.
                String content = msg.replaceAll("^server-send-message,", "");
                // This handler is passed as the listener with its own toString() as the tag; both
                // callbacks below ignore the outcome.
                hub.sendMessage(this, toString(), content, channelId, channelName, "csv", null);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onTaggedError(String message, Object tag, String reason) { }

    @Override
    public void onTaggedSuccess(String message, Object tag, String result) { }

}
