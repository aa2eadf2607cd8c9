// Stand-in for the kit's missing AVPlayerFrameController (not served): the owner of an
// AVPlayerFramePlayer, which asks it for the play mode (0 plays once and stops; other modes are
// the engine's) and tells it the video size and each status change, handed on to the stand-in
// engine (AegisEngine) as input.
package hk.com.belnozo.TDPKit.AVPlayerFrameController;

import hk.com.belnozo.TDPKit.AegisEngine;

import java.util.HashMap;

public class AVPlayerFrameController {
    private final int playMode;

    public AVPlayerFrameController(int playMode) {
        this.playMode = playMode;
    }

    public int GetPlayMode() {
        return playMode;
    }

    public void SetVideoSize(int width, int height) {
        AegisEngine.onInput("video size " + width + "x" + height);
    }

    public void onAVPlayerFramePlayerCallback(HashMap<String, String> params) {
        AegisEngine.onInput(params);
    }
}
