/*
 * Plays short sound effects through one SoundPool for a native caller that passes string-keyed
 * parameter maps. execAction hands each request to the UI thread and waits up to a second;
 * execActionInternal then picks load, unload, play, stop or destroy from the "action" entry. Three
 * maps keyed by the caller's soundId hold the sample id, the live stream id and the sample length.
 * The finish handler runs on the main looper too, so the maps are read and changed on the main
 * thread only. load must come first because it builds the pool, and destroy tears the pool down so
 * the next load builds it again.
 */
package hk.com.belnozo.TDPKit.SoundEffect;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import hk.com.belnozo.TDPKit.AegisLog;
import hk.com.belnozo.TDPKit.TDPKitHelper;
import hk.com.belnozo.TDPKit.TDPKitManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CSoundEffectPlayback
{  
	private static final String TAG = "TDPKit_CSoundEffectPlayback";
	/**
	 * Opaque value from the constructor, handed back unchanged with each native onPlayFinished
	 * call.
	 */
	private long nativePtr;
	private SoundPool soundPool;
	/**
	 * Set by the first load after construction or destroy; play, stop and unload refuse to act
	 * until it is true.
	 */
	private boolean bInited;	
	private AudioManager audioManager;
	/**
	 * Volume as a fraction of the music stream's maximum, read once when load builds the pool; for
	 * example 7 of 15 gives about 0.467, which is used for both channels of every play.
	 */
	float actVolume;
	float maxVolume;
	float volume;
	
	/**
	 * Caller's soundId to the sample id that SoundPool.load returned; only successful loads are
	 * added.
	 */
	private Map<String, Integer> mSoundEffectMap;
	/**
	 * Caller's soundId to the stream id of its latest play; the entry is removed when that sound
	 * is stopped, unloaded, replaced or reported finished.
	 */
	private Map<String, Integer> mPlayingSoundMap;
	/**
	 * Maps a caller's soundId to its sample's length in ms, read when it loads (0 if unknown);
	 * SoundPool tells of no end, so a stream played once is reported finished after this long.
	 */
	private Map<String, Long> mSoundLengthMap;
	/**
	 * Main-looper handler for the delayed finish checks; destroy removes all of its pending
	 * callbacks.
	 */
	private final Handler mFinishHandler = new Handler(Looper.getMainLooper());
	
	public CSoundEffectPlayback( long nativePtr)
	{
		AegisLog.d(TAG, "CSoundEffectPlayback created : nativePtr ::" + nativePtr);
		this.nativePtr = nativePtr;
		
		mSoundEffectMap = new HashMap<String, Integer>();
		mPlayingSoundMap = new HashMap<String, Integer>();
		mSoundLengthMap = new HashMap<String, Long>();
		
		bInited = false;
	}
	    
    /**
     * Stops streams before unloading samples and drops pending finish checks, so nothing reports
     * after teardown, then releases the pool. Clearing bInited makes the next load build a new
     * pool and read the volume again; until then play, stop and unload return false. With no pool
     * it does nothing and returns true.
     */
    private boolean destroy(Map<String, String> param)
    {        	    
        // stop all
	    AegisLog.d(TAG, "CSoundEffectPlayback::destroy");
	    if (soundPool == null)
	    {
	    	return true;
	    }
	    for (Map.Entry<String, Integer> entry : mPlayingSoundMap.entrySet()) 
	    {
	    	Integer streamId = entry.getValue();
	    	if (streamId != null)
	    	{
	    		soundPool.stop(streamId);
	    	}
	    }
	    mPlayingSoundMap.clear();
	    mFinishHandler.removeCallbacksAndMessages(null);
	    
	    for (Map.Entry<String, Integer> entry : mSoundEffectMap.entrySet()) 
	    {
	    	Integer soundId = entry.getValue();
	    	if (soundId != null)
	    	{
	    		soundPool.unload(soundId);
	    	}
	    }            
	        
	    mSoundEffectMap.clear();
	    mSoundLengthMap.clear();
	    soundPool.release();
	    soundPool = null;
	    bInited = false;
	    return true;
    }
        
    /**
     * Logs every parameter pair for tracing.
     */
    private void dump(Map<String, String> param)
    {
    	for (Map.Entry entry : param.entrySet()) 
    	{
    		AegisLog.d(TAG, "---> key-value : " + entry.getKey() + "==>" + entry.getValue());
    	}
    }
    
    /**
     * Returns false for a missing, empty or unknown action; otherwise it returns the chosen
     * handler's result.
     */
    private boolean execActionInternal(Map<String, String> param)
    {
    	dump(param);
    	
    	String action = null;
    	if (param.containsKey("action"))
    	{
    		action = param.get("action");
    	}
    	
    	if (action == null)
    	{
    		return false;
    	}
    		
    	if (action.isEmpty())
    	{
    		return false;
    	}
    	
    	boolean bResult = false;
    	if (action.equals("load"))
    	{        		
    		bResult = load(param);
    	}
    	else if (action.equals("unload"))
    	{        		
    		bResult = unload(param);
    	}
    	else if (action.equals("play"))
    	{        		
    		bResult = play(param);
    	}
    	else if (action.equals("stop"))
    	{        		
    		bResult = stop(param);			
    	}
        else if (action.equals("destroy"))
        {
            bResult = destroy(param);
        }
    		
    	return bResult;
    }
        
    /**
     * Called only from the finish check. It queues the native callback through the view's
     * queueEvent instead of calling it here. It returns false, and no finish is reported, when the
     * soundId is empty or there is no activity or view.
     */
    private boolean fireOnPlayFinished(String soundId)
    {
    	AegisLog.d(TAG, "fireOnPlayFinished:: called : " + soundId);
		
		if (soundId == null)
		{
			return false;
		}
		if (soundId.isEmpty())
		{
            return false;
        }

        if (TDPKitHelper.getActivity()  == null)
		{
			return false;
		}
				
		if (TDPKitManager.getInstance().getTDPKitView().getAegisGLView() == null)
		{
			return false;
		}
					
		TDPKitManager.getInstance().getTDPKitView().getAegisGLView().queueEvent(new Runnable() 
		{
			@Override
			public void run() 
			{
				onPlayFinished(nativePtr, soundId);				    			
			}
		});
		
		return true;
    }
        
    private boolean load(Map<String, String> param)
    {
    	AegisLog.d(TAG, "CSoundEffectPlayback load");
    	// The first load creates the pool; SoundPool(10, ...) lets up to ten streams play at once.
    	if (!bInited)
    	{
    		audioManager = (AudioManager) TDPKitHelper.getActivity().getSystemService(Context.AUDIO_SERVICE);
        	actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        	maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        	volume = actVolume /maxVolume;
        	TDPKitHelper.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC );			
   		 
    		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    		// Loading is asynchronous and this listener only logs, so a play issued before
    		// decoding ends can get stream id 0.
    		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
    		{
				@Override
				public void onLoadComplete(SoundPool pool, int soundId, int status) 
				{
					AegisLog.d(TAG, "onLoadComplete::sampleId::" + soundId + "::status::" + status);				
				}    			
    		});
    		
    		bInited = true;
    	}
    	
    	if (soundPool == null)
    	{
    		return false;
    	}
    	
    	String soundId = null;
    	if (param.containsKey("soundId"))
    	{
    		soundId = param.get("soundId");
    	}
    	
        String soundPath = null;
        if (param.containsKey("soundPath"))
        {
            soundPath = param.get("soundPath");
        }
	    
	    if (soundId == null)
	    {
	    	return false;
	    }
	    	
	    if (soundId.isEmpty())
	    {
	        return false;
	    }

			
		if (soundPath == null)
	    {
	    	return false;
	    }
	    
	    if (soundPath.isEmpty())
        {
            return false;
        }
	    
	    // Priority 1; a zero return means the load request failed, and nothing is recorded.
	    int iSoundId = soundPool.load(soundPath, 1);	    
	    AegisLog.d(TAG, "CSoundEffectPlayback load soundId : (" + soundId + ") (" + soundPath + ")(" + iSoundId + ")");
	    
	    if (iSoundId == 0)
	    {
	    	return false;
	    }
	    
	    // Loading again under the same soundId replaces the map entry without unloading the
	    // earlier sample.
	    mSoundEffectMap.put(soundId, iSoundId);
	    // The length is read from the file right away and is 0 when unknown.
	    mSoundLengthMap.put(soundId, getLengthMs(soundPath));
        
        return true;
    }
        
    private native void onPlayFinished(long nativePtr, String soundId);

    private boolean play(Map<String, String> param)
    {
    	if (!bInited)
    	{
    		return false;
    	}
    	
    	if (soundPool == null)
    	{
    		return false;
    	}

    	AegisLog.d(TAG, "CSoundEffectPlayback play");
    	
    	String soundId = null;
    	if (param.containsKey("soundId"))
    	{
    		soundId = param.get("soundId");
    	}
    	
    	if (soundId == null)
        {
        	return false;
        }
        	
        if (soundId.isEmpty())
        {
            return false;
        }
            
        // Only "-1" loops forever; any other value, "2" included, plays once.
        String strRepeat = "0";
        if (param.containsKey("repeat"))
    	{
        	strRepeat = param.get("repeat");
    	}        
        AegisLog.d(TAG, "strRepeat :" +strRepeat);
        
        Integer iSoundEffect = (Integer) mSoundEffectMap.get(soundId);
        if (iSoundEffect == null)
        {
        	return false;
        }
        
        AegisLog.d(TAG, "found play : " + iSoundEffect);
        
        // A sound already playing under this soundId is stopped first, so each soundId has at most
        // one live stream.
        Integer iStreamId = (Integer) mPlayingSoundMap.get(soundId);
        if (iStreamId != null)
        {
        	soundPool.stop(iStreamId);
        	mPlayingSoundMap.remove(soundId);
        }
        
        int streamId = 0;
        if (strRepeat.equals("-1"))
        {
        	AegisLog.d(TAG, "forever repeat");
        	streamId = soundPool.play(iSoundEffect, volume, volume, 1, -1, 1f);    
        }
        else
        {
        	AegisLog.d(TAG, "play once");
        	streamId = soundPool.play(iSoundEffect, volume, volume, 1, 0, 1f);
        }        
        
        // A zero stream id stores nothing and schedules no finish check, yet the method still
        // returns true.
        if (streamId != 0)
        {        	
        	mPlayingSoundMap.put(soundId, streamId);
        	// Looping streams never end on their own, so only a single play gets a finish check.
        	if (!strRepeat.equals("-1"))
        	{
        		reportFinished(soundId, streamId);
        	}
        }
        
        return true;
    }
        
    /**
     * The duration metadata is a millisecond string. A missing value, or any failure to open or
     * parse, yields 0, and the retriever is released on both paths.
     */
    private static long getLengthMs(String soundPath)
    {
    	MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    	try
    	{
    		retriever.setDataSource(soundPath);
    		String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    		retriever.release();
    		return length == null ? 0 : Long.parseLong(length);
    	}
    	catch (Exception e)
    	{
    		try
    		{
    			retriever.release();
    		}
    		catch (Exception ignored)
    		{
    		}
    		return 0;
    	}
    }

    /**
     * Reports the sound finished once its length has passed, unless by then it was stopped,
     * unloaded or played again.
     */
    private void reportFinished(final String soundId, final int streamId)
    {
    	// Worked example: "a" plays as stream 5 with a length of 1200 ms and is played again at
    	// 500 ms as stream 6. At 1200 ms the first check finds 6, not 5, and does nothing; at 1700
    	// ms the second check reports. A length of 0 makes the check run on the next pass of the
    	// main looper.
    	mFinishHandler.postDelayed(new Runnable()
    	{
			@Override
			public void run()
			{
				if (Integer.valueOf(streamId).equals(mPlayingSoundMap.get(soundId)))
				{
					mPlayingSoundMap.remove(soundId);
					fireOnPlayFinished(soundId);
				}
			}
		}, mSoundLengthMap.get(soundId));
    }

    /**
     * Returns false for an unknown soundId but true for a loaded one that is not playing; the
     * sample stays loaded either way.
     */
    private boolean stop(Map<String, String> param)
    {        	
    	if (!bInited)
    	{
    		return false;
    	}
    	
    	if (soundPool == null)
    	{
    		return false;
    	}

    	AegisLog.d(TAG, "CSoundEffectPlayback stop");
    	
    	String soundId = null;
    	if (param.containsKey("soundId"))
    	{
    		soundId = param.get("soundId");
    	}
    	
    	if (soundId == null)
        {
        	return false;
        }
        	
        if (soundId.isEmpty())
        {
            return false;
        }
                	    
	    Integer iSoundEffect = (Integer) mSoundEffectMap.get(soundId);
	    if (iSoundEffect == null)
	    {
	    	return false;
	    }
	        
	    AegisLog.d(TAG, "found stop : " + iSoundEffect);
	    
	    Integer iStreamId = (Integer) mPlayingSoundMap.get(soundId);
        if (iStreamId != null)
        {
        	AegisLog.d(TAG, "found stop streamId: " + iStreamId);
        	soundPool.stop(iStreamId);
        	mPlayingSoundMap.remove(soundId);
        }
		        
	    
        return true;
    }
        
    private boolean unload(Map<String, String> param)
    {
    	if (!bInited)
    	{
    		return false;
    	}
    	
    	if (soundPool == null)
    	{
    		return false;
    	}

    	AegisLog.d(TAG, "CSoundEffectPlayback unload");
    	
    	String soundId = null;
    	if (param.containsKey("soundId"))
    	{
    		soundId = param.get("soundId");
    	}
    	
    	if (soundId == null)
        {
        	return false;
        }
        	
        if (soundId.isEmpty())
        {
            return false;
        }
                	    
        Integer iSoundEffect = (Integer) mSoundEffectMap.get(soundId);
        if (iSoundEffect == null)
        {
        	return false;
        }
        
        AegisLog.d(TAG, "found unload : " + iSoundEffect);
        
        // Any live stream is stopped before its sample is unloaded, so no stream outlives its
        // sample id.
        Integer iStreamId = (Integer) mPlayingSoundMap.get(soundId);
        if (iStreamId != null)
        {
        	soundPool.stop(iStreamId);
        	mPlayingSoundMap.remove(soundId);
        }
        
        soundPool.unload(iSoundEffect);
        mSoundEffectMap.remove(soundId);
        
        return true;
    }
    
    /**
     * Returns "error" when there is no activity or the action fails. The action is handed to
     * runOnUiThread, which runs it at once when the caller is already on the UI thread; a caller on
     * another thread waits up to a second for it.
     */
    public Map<String, String> execAction(final Map<String, String> param)
    {        
    	AegisLog.d(TAG, "Java::CSoundEffectPlayback::execAction");
    	 
    	// Starts as "error" and becomes "success" only when the action returns true in time.
    	Map<String, String> result = new HashMap<String, String>();
        result.put("result", "error");
        if (TDPKitHelper.getActivity() == null)
        {
            return result;
        }        
        
    	// The FutureTask carries the boolean from the UI thread back to this caller.
    	final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>()
    	{
			@Override
			public Boolean call()
			{
				return execActionInternal(param);
			}
		});
    	TDPKitHelper.getActivity().runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				task.run();
			}
		});    	
    	
    	boolean bResult;
    	try
    	{
    		// On timeout the result is "error", even though the queued action may still run later
    		// on the UI thread.
    		bResult = task.get(1, TimeUnit.SECONDS);
    	}
    	catch (InterruptedException e)
    	{
    		// Restores the interrupt flag that get cleared when it threw.
    		Thread.currentThread().interrupt();
    		bResult = false;
    	}
    	catch (ExecutionException | TimeoutException e)
    	{
    		bResult = false;
    	}
    	if (bResult == true)
    	{
	    	result.put("result", "success");
    	}
    	
    	return result;
    }
        
    }
