/*
 * Drives Android text-to-speech for a native caller through execAction, which runs on the caller's
 * thread, dispatches START, STOP, DESTROY and GET-STATE, and returns a result string. The
 * constructor begins engine setup, which completes later in onInit. A START issued before then
 * only stores its text, and onInit speaks it. The state string moves between "start", "stop" and
 * "cancel" as stop and the utterance listener report progress, and each change is sent to native
 * code through the view's event queue.
 */
package hk.com.belnozo.TDPKit.TextToSpeech;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import hk.com.belnozo.TDPKit.AegisLog;
import hk.com.belnozo.TDPKit.TDPKitHelper;
import hk.com.belnozo.TDPKit.TDPKitManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CTTS 
    {
	private static final String TAG = "TDPKit_CTTS";
    private String bExecResult;
    private long nativePtr;                    
    private boolean bInited;
    /**
     * volatile because the utterance listener callbacks write it and execAction reads it, and
     * these may run on different threads.
     */
    private volatile String state;
    private TextToSpeech textToSpeech;
    /**
     * True from a START until stop, onDone or onError clears it; while it is set, another START
     * returns "error" and initTTS refuses to rebuild the engine.
     */
    private volatile boolean bStarted;
	/**
	 * Text of the latest START issued before init; a newer one overwrites it.
	 */
	private String queueText;
	private String queueLanguage;
	private String currentLanguage;
	/**
	 * Speak parameters; only the utterance id is set, which is what lets the progress listener
	 * receive callbacks.
	 */
	HashMap<String, String> utteranceMap = null;
    
	public CTTS(long nativePtr)
	{
		state = "stop";
		queueText = null;
		queueLanguage = null;
		
		this.nativePtr = nativePtr;
        AegisLog.e(TAG, "CTTS created : nativePtr ::" + this.nativePtr);
        bInited = false;
        bStarted = false;
        textToSpeech = null;
        currentLanguage = "English";
        utteranceMap = new HashMap<String, String>();
        
        // TDPKitHelper.getActivity() must be non-null here, since initTTS takes the application
        // context from it.
        initTTS(currentLanguage);
	}
	
    /**
     * Afterwards bInited stays false with no engine, so later START calls only store their text
     * until initTTS is called again.
     */
    private String destroy(Map<String, String> params)
    {            	          
        if (textToSpeech != null)
        {
            textToSpeech.shutdown();
         }
        
        textToSpeech = null;
        bInited = false;
        bStarted = false;
        state = "stop";
        return "success";
    }
    
    private String execActionInternal(Map<String, String> params)
    {
        String action = params.get("action");
        if (action == null)
        {
            return "error";
        }
        	
        if (action.equals("START"))
        {        		
        	return speak(params);
        }
        else if (action.equals("STOP"))
        { 
        	return stop(params);
        }
        else if (action.equals("DESTROY"))
        {       
        	return destroy(params);
        }
        else if (action.equals("GET-STATE"))
        {       
        	return getState(params);
        }
        
        return "error";
    }

    // retrieve current state of tts
    // return : start
    //          stop
    //          cancel
    private String getState(Map<String, String> params)
    {        	        
        return state;
    }
    
    private native void onTextToSpeechStateChanged(long nativePtr, String _state);
        
    /**
     * Java overload of the native method; its Runnable calls the two-argument native one with
     * nativePtr.
     */
    private boolean onTextToSpeechStateChanged(String _state)
    {
		if (_state == null)
		{
			return false;
		}
		
		if (_state.isEmpty())
		{
			return false;
		}
		
		if (TDPKitHelper.getActivity() == null)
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
				onTextToSpeechStateChanged(nativePtr, _state);
			}
		});
		
		return true;
    }
    
    private void print(String text)
    {
    	AegisLog.d(TAG, text);
    }
    
    // speak start
    private String speak(Map<String, String> params)
    {
    	final String text = params.get("text");
        final String language = params.get("language");
        
        // Before init the text is stored even when it is null or empty, and "success" is returned.
        if (!bInited)
        {
        	// not ready yet
        	queueText = text;
        	queueLanguage = language;
        	
        	return "success";
        }
        
        if (bStarted)
        {
        	// already working
        	return "error";
        }
        
        if (text == null)
        {       
            return "error";
        }
        
        if (text.isEmpty())
        {       
            return "error";
        }
        
        String _language = language;
        if (language == null || language.isEmpty())
        {
        	_language = "English";
        }
        
        // The text itself serves as the utterance id.
        utteranceMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
	    setLanguage(_language);	    		    		    
        // Set before speak, so a START arriving before onStart is already refused; QUEUE_FLUSH
        // drops anything the engine still held.
        bStarted = true;
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceMap);
        
        return "success";
    }
    
    // Stop speaking
    private String stop(Map<String, String> params)
    {
        if (!bInited)
        {
        	return "error";
        }
        
        if (!bStarted)
        {
        	return "error";
        }
      
        // The "stop" state is reported here directly instead of waiting for the listener.
        textToSpeech.stop();
        state = "stop";
        onTextToSpeechStateChanged("stop");
        bStarted = false;        
        
        return "success";
    }
            
    public Map<String, String> execAction(final Map<String, String> params)
    {        
        Map<String, String> result = new HashMap<String, String>();
        result.put("result", "error");
        if (TDPKitHelper.getActivity() == null)
        {
            return result;
        }    
        
        bExecResult = "";    	
        bExecResult = execActionInternal(params);
        // For GET-STATE this holds the state string, not "success".
        result.put("result", bExecResult);
        
        return result;
    }
            
    /**
     * Returns true once a new engine is requested, not when it is ready; if onInit reports an
     * error, bInited stays false and START keeps storing text. It returns false, leaving the old
     * engine in place, while speaking.
     */
    public boolean initTTS(String language)
    {
        if (textToSpeech != null)
        {
        	if (bStarted)
        	{
        		return false;
        	}
        	else
        	{
        		// re-create 
        		textToSpeech.shutdown();
        	}
        }
        
        textToSpeech = null;                
        textToSpeech = new TextToSpeech(TDPKitHelper.getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
        	
        	@Override
        	public void onInit(int status) {
        		if (status != TextToSpeech.ERROR) {
                    
                	// Reapplies the last chosen language, which is English at first.
                	setLanguage(currentLanguage);
                	bInited = true;
                	// speak the text queued before init finished
                	if (queueText != null)
                	{
                		Map<String, String> param = new HashMap<String, String>();
                		param.put("text", queueText);
                		param.put("language", queueLanguage);
                		speak(param);
                		queueText = null;
                		queueLanguage = null;
                	}
                	
                	textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                		
                		@Override
                		public void onStart(String utteranceId) {
                			AegisLog.d(TAG, "onStart");
                			state = "start";
                			onTextToSpeechStateChanged("start");
                		}
                		
                		@Override
                		public void onError(String utteranceId) {
                			AegisLog.d(TAG, "onError");
                			state = "cancel";	// set as cancel state
                			onTextToSpeechStateChanged("cancel");
                			bStarted = false;
                		}
                		
                		@Override
                		public void onDone(String utteranceId) {
                			AegisLog.d(TAG, "onDone");
                			state = "stop";
                			onTextToSpeechStateChanged("stop");
                			bStarted = false;
                		}
                	});
                }
            }
        });
        
        return true;
    }
            
    /**
     * "Cantonese" maps to the yue-HK locale and any other name to UK English. language must be
     * non-null, which speak ensures by defaulting to English.
     */
    public void setLanguage(String language)
    {
    	if (textToSpeech != null)
    	{
    		if (language.equals("Cantonese"))
    		{
    			currentLanguage ="Cantonese";
    			textToSpeech.setLanguage(new Locale("yue", "HK"));
    		}
    		else
    		{
    			currentLanguage = "English";
    			textToSpeech.setLanguage(Locale.UK);
    		}
    	}
    }
}
