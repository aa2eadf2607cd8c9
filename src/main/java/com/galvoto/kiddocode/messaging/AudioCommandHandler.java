package com.galvoto.kiddocode.messaging;

import com.galvoto.kiddocode.media.MusicPlayer;

/**
 * Sound commands.
 */

public class AudioCommandHandler extends CommandHandler {

    /**
     * The audio player.
     */

    MusicPlayer audio;

    /**
     * Initialize the audio command handler.
     */

    public AudioCommandHandler(MusicPlayer audio, CommandListener listener) {
        super(listener);
        this.audio = audio;
    }

    /**
     * Return true if the command was handled, false otherwise.
     * @param msg the command
     */

    @Override
    protected boolean handle(String msg, StringBuilder result) {
        result.setLength(0);

        // Limit -1 keeps trailing empty fields, so "music-play,," yields three parts and the
        // player sees every field.
        String[] parts = msg.split(",", -1);

        // Only the start of the first field is matched; the whole array, command name included,
        // goes to the player.
        if (parts[0].startsWith("music-") ||
            parts[0].startsWith("voice-") ||
            parts[0].startsWith("audio-")) {
            audio.handleCommand(parts);
            return true;
        }

        return false;
    }

}
