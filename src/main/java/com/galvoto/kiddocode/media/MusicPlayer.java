/*
 * Plays one music track at a time through a single MediaPlayer on the music stream, reading files
 * from the app's scratch directory, driven by string commands. handleCommand maps music-load,
 * music-play, music-stop and music-volume onto private steps. Two flags track whether the player
 * is prepared, or was stopped and must be prepared again before it can start.
 */
package com.galvoto.kiddocode.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.galvoto.kiddocode.storage.FileManager;

public class MusicPlayer {
    private static MusicPlayer instance;
    private MediaPlayer player;
    private boolean prepared;
    private boolean stopped;

    private MusicPlayer() {
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public synchronized static MusicPlayer getInstance() {
        if(instance == null)
            instance = new MusicPlayer();
        return instance;
    }

    /**
     * Maps 0 to 100 onto the player's 0.0 to 1.0 scale, so 50 sets both channels to 0.5.
     */
    private void setVolumePercent(int percent) {
        this.player.setVolume(percent / 100.0f, percent / 100.0f);
    }

    /**
     * Stops and resets first so that a new data source can be set. Preparation is synchronous, and
     * if it fails prepared stays false, so play does nothing.
     */
    private void loadMusic(String filename) {
        stop();
        this.player.reset();
        prepared = false;
        stopped = false;
        try {
            String path = FileManager.getInstance().getScratchDir() + "/" + filename;
            this.player.setDataSource(path);
            this.player.prepare();
            prepared = true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void playMusic(String filename) {
        loadMusic(filename);
        play();
    }

    /**
     * A stopped MediaPlayer must be prepared again before start, so the stopped flag triggers a
     * fresh prepare. Starting is skipped while the track is already playing.
     */
    private void play() {
        if(stopped) {
            try {
                player.prepare();
                prepared = true;
                stopped = false;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        if(prepared && !player.isPlaying())
            player.start();
    }

    public boolean handleCommand(String[] params) {
        // params[0] must exist. "music-load" and "music-volume" without params[1] do nothing, and
        // a non-numeric volume throws NumberFormatException.
        if(params[0].equals("music-load") && params.length > 1)
            loadMusic(params[1]);
        else if(params[0].equals("music-play")) {
            if(params.length == 1)
                play();
            else
                playMusic(params[1]);
        } else if(params[0].equals("music-stop"))
            stop();
        else if(params[0].equals("music-volume") && params.length > 1)
            setVolumePercent(Integer.parseInt(params[1]));
        else
            return false;

        return true;
    }

    /**
     * Acts only while playing; otherwise the flags are left as they are.
     */
    public void stop() {
        if(player.isPlaying()) {
            player.stop();
            prepared = false;
            stopped = true;
        }
    }

}
