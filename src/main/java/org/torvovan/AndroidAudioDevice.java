package org.torvovan;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Wraps one AudioTrack and one AudioRecord, both 8000 Hz mono 16-bit PCM, plus a GSM codec. Only
 * one of them runs at a time, so both can share the single sample buffer.
 */
public class AndroidAudioDevice {
    private static final String LOG_TAG = "AndroidAudioDevice";

    /* Android audio player-recorder objects for the ad-hoc VoIP */
    protected AudioTrack        player        = null;
    protected AudioRecord       recorder      = null;
    protected GSMCodec          codec         = null;

    private Context 			appContext = null;

    /* Audio buffer of 1600 samples */
    private short[] buffer = new short[1600];

    /**
     * The codec is created once here and freed only in finalize().
     */
    public AndroidAudioDevice(Context ctx) {
    	codec = new GSMCodec();
    	codec.create();
        appContext = ctx;
	}

    /**
     * 	Start playing asynchronously. After this method
     * 	one can play audio by writing data in the playing
     * 	buffer using the play() method.
     */
    public void startPlaying() {
    	// One cannot play and record at the same time.
    	if(!isPlaying() && !isRecording()) {
    		int bufsize;

    		// Create the audiotrack at the first invocation
    		if(player == null) {
    			bufsize = AudioTrack.getMinBufferSize(8000,
    					AudioFormat.CHANNEL_OUT_MONO,
    					AudioFormat.ENCODING_PCM_16BIT);
    			
    			/* The player buffer must hold at least two decoded buffers.
    			 * The samples are shorts (that's why the correction by a factor 2) 
    			 */
    			if (bufsize < (2 * 2 * 1600)) {
       				// Buffer sizes are in bytes. 1600 shorts take 3200 bytes, so two buffers need
       				// 6400 bytes.
       				bufsize = 2 * 2 * 1600;
       			}
    			player = new AudioTrack(AudioManager.STREAM_MUSIC,
    					8000,
    					AudioFormat.CHANNEL_OUT_MONO,
    					AudioFormat.ENCODING_PCM_16BIT,
    					bufsize,
    					AudioTrack.MODE_STREAM);
    			if(player.getState() != AudioTrack.STATE_INITIALIZED) {
    				Log.w(LOG_TAG,"Audio player initialization failed");                
    			}

    		}

    		/* Play immediately, don't wait for a minimum amount of data in play buffer. */
    		player.play();
    	}
    }

	/**
	 *  Plays from a buffer
	 */
	public void play(byte[] playbuffer) {
		
		/* Decompress */
		codec.decode(playbuffer, buffer);
		
		/* Send it to the playing queue */
		player.write(buffer, 0, buffer.length);
	}

    /**
     * 	Stop playing
     */
	public void stopPlaying() {
		// Needs a player created by startPlaying(). It is released and nulled, so the next
		// startPlaying() builds a new track.
		player.stop();
		player.release();
		player = null;
	}

    /**
     * 	Check if we're playing
     */
	public boolean isPlaying() {
		// Any state other than stopped, including paused, counts as playing and blocks
		// startRecording().
		return player != null && player.getPlayState() != AudioTrack.PLAYSTATE_STOPPED;
	}

    /***
     *  Start recording asynchronously. After this method
     *  one can record using the record() method
     */
    public void startRecording() {
    	// One cannot play and record at the same time.
    	if(!isPlaying() && !isRecording()) {
    		int bufsize = 0;
    		if(recorder == null) { 
    			bufsize = AudioRecord.getMinBufferSize(8000,
    					AudioFormat.CHANNEL_IN_MONO,
    					AudioFormat.ENCODING_PCM_16BIT);

    			if (bufsize < (2 * 1600)) {
       				// At least one full 1600-sample buffer, which is 3200 bytes.
       				bufsize = 2 * 1600;
           		}
    			
    			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
    					8000,
    					AudioFormat.CHANNEL_IN_MONO,
    					AudioFormat.ENCODING_PCM_16BIT,
    					bufsize);

    			if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
    				Log.w(LOG_TAG,"Audio recorder initialization failed");
    			}
    		}

    		// The previous mode is logged before it is overwritten.
    		final AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    	    int curAMMode = audioManager.getMode();
    		Log.v(LOG_TAG,"AudioManager mode was " + curAMMode);

 	    	audioManager.setMode(AudioManager.MODE_NORMAL);

    		/* Record immediately */
    		recorder.startRecording();
    	}
    }
	
    /**
     *  Read from the microphone into the given buffer
     */
    public void record(byte[] recbuffer) {
    	/* Get frame from audio recorder buffer */
    	recorder.read(buffer, 0, buffer.length);
    	
    	/* Compress */
    	codec.encode(buffer, recbuffer);
    }
    
    /**
     * 	Stop recording
     */
    public void stopRecording() {
    	// Needs a recorder created by startRecording(). Releasing it and setting it to null makes
    	// the next start create a fresh recorder.
    	recorder.stop();
    	recorder.release();
    	recorder = null;
    }
    
    /**
     * 	Check if we're recording
     */
    public boolean isRecording() {
        return recorder != null && recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED;
    }
        
    /**
     * 	Executed by the GC
     */
    @Override
    protected void finalize() throws Throwable {
    	if(player != null) {
    		stopPlaying();
    	}
    	if(recorder != null) {
    		stopRecording();
    	}
    	// The codec is destroyed only after playing and recording have been stopped.
    	codec.destroy();
  		super.finalize();
    }
}
