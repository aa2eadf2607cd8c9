package hk.com.belnozo.TDPKit.AVPlayerFrameController;

import android.media.MediaPlayer;

import hk.com.belnozo.TDPKit.AegisLog;

import java.util.HashMap;

/**
 * MediaPlayer that registers itself as its own listener, keeps a status code and reports changes
 * to its controller as a string map.
 */
public class AVPlayerFramePlayer extends MediaPlayer implements
		MediaPlayer.OnBufferingUpdateListener, 
		MediaPlayer.OnCompletionListener, 
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnErrorListener
{

	public final static int PLAYER_TRYING_TO_PLAY = 0;
	public final static int PLAYER_PLAYING        = 1;
	public final static int PLAYER_PAUSED         = 2;
	public final static int PLAYER_STOPPED        = 3;
	public final static int PLAYER_STOPPED_ERROR  = 4;
	
	private static final String TAG     = "TDPKit_AVPlayerFramePlayer";

	private int mPlayerStatus;
	AVPlayerFrameController mController;
	private String mUrl;			// url of the current source, used in fireStatusCallback()
	private long    mHandle;
	private float currentVol = 1;
	
	public AVPlayerFramePlayer(AVPlayerFrameController c)
	{
		super();
		mController = c;
		this.setOnBufferingUpdateListener(this);
		this.setOnCompletionListener(this);
		this.setOnErrorListener(this);
		this.setOnPreparedListener(this);
		this.setOnVideoSizeChangedListener(this);
		mPlayerStatus = PLAYER_STOPPED;
	}

	/**
	 * Both stop states report "stop" plus the last path that setDataSource accepted; a status
	 * outside the known codes sends nothing.
	 */
	private void fireStatusCallback()
	{
		HashMap<String, String> params = new HashMap<String, String>();
        params.clear();
        if (mPlayerStatus == PLAYER_TRYING_TO_PLAY)
        {
            params.put("status", "startToPlay");
        }
        else if (mPlayerStatus == PLAYER_PLAYING)
        {
            params.put("status", "playing");
        }
        else if (mPlayerStatus == PLAYER_PAUSED)
        {
            params.put("status", "pause");
        }
        else if (mPlayerStatus == PLAYER_STOPPED_ERROR)
        {
            params.put("status", "stop");
            params.put("url", mUrl);
        }
        else if (mPlayerStatus == PLAYER_STOPPED)
        {
            params.put("status", "stop");
            params.put("url", mUrl);
        }
        else
        {
            return;
        }

        mController.onAVPlayerFramePlayerCallback(params);
	}


	/**
	 * While the underlying player is actually playing, this reports PLAYING whatever code is
	 * stored.
	 */
	public int getStatus() {
		if (this.isPlaying()) {
			return PLAYER_PLAYING;
		} else {
			return mPlayerStatus;
		}

	}

	public float getVolume() {
		return currentVol;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {

	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		int play_mode = mController.GetPlayMode();
		if (play_mode == 0) {
			// Only play mode 0 ends in STOPPED; other modes leave the status unchanged and send no
			// callback. The guard stops a second "stop" callback.
			if (mPlayerStatus != PLAYER_STOPPED) {
				mPlayerStatus = PLAYER_STOPPED;
				this.fireStatusCallback();
			}
		}

	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The error status is set before the switch, so an unrecognised code still leaves the
		// player in error, but without a callback.
		this.mPlayerStatus = PLAYER_STOPPED_ERROR;
		boolean error_handled = false;
		AegisLog.d(TAG, "in onError!! what " + what + " extra " + extra);
		String strError = "";
		switch (what) {
			case MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				strError = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
				error_handled = true;
				break;
			case MEDIA_ERROR_SERVER_DIED:
				strError = "MEDIA_ERROR_SERVER_DIED";
				error_handled = true;
				break;
			case MEDIA_ERROR_UNKNOWN:
				strError = "MEDIA_ERROR_UNKNOWN";
				error_handled = true;
				break;
			case MEDIA_ERROR_IO:
				strError = "MEDIA_ERROR_IO";
				error_handled = true;
				break;
			case MEDIA_ERROR_MALFORMED:
				strError = "MEDIA_ERROR_MALFORMED";
				error_handled = true;
				break;
			case MEDIA_ERROR_UNSUPPORTED:
				strError = "MEDIA_ERROR_UNSUPPORTED";
				error_handled = true;
				break;
			case MEDIA_ERROR_TIMED_OUT:
				strError = "MEDIA_ERROR_TIMED_OUT";
				error_handled = true;
				break;
			default:
				break;
		}
		if (error_handled) {
			AegisLog.d("Streaming Media", strError);
			this.fireStatusCallback();
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		// Playback starts automatically as soon as preparation finishes.
		arg0.start();
		this.mPlayerStatus = PLAYER_PLAYING;
		this.fireStatusCallback();

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer arg0, int arg1, int arg2) {
		mController.SetVideoSize(arg1, arg2);
	}
	@Override
	public void pause() {
		super.pause();

		// Set after super.pause(), so if that throws, the stored status is unchanged; no callback
		// is sent here.
		this.mPlayerStatus = PLAYER_PAUSED;
	}

	@Override
	public void setDataSource(String path) {

		// mUrl changes only after super.setDataSource succeeds; a failure is reported as the
		// error stop, as onError does.
		try {
			super.setDataSource(path);
			this.mUrl = path;
			this.mPlayerStatus = PLAYER_TRYING_TO_PLAY;
			this.fireStatusCallback();
		} catch (Exception e) {
			e.printStackTrace();
			this.mPlayerStatus = PLAYER_STOPPED_ERROR;
			this.fireStatusCallback();
		}
	}

	@Override
	public void setVolume(float volume, float rightVolume) {
		// Only the left channel is remembered; getVolume returns it.
		this.currentVol = volume;
		super.setVolume(volume, rightVolume);
	}


	@Override
	public void stop() {
		try {
			super.stop();
			// Prevents a repeated "stop" callback; if super.stop() throws, the status stays as it
			// was.
			if (mPlayerStatus != PLAYER_STOPPED) {
				mPlayerStatus = PLAYER_STOPPED;
				this.fireStatusCallback();

			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
