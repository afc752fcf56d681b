/*
 * Wraps a MediaRecorder that records mono AAC at 8 kHz into /dev/null, so no audio is kept and
 * only the peak amplitude is read. The constructor unmutes the microphone and configures the
 * recorder. start prepares and starts it, ListenerService polls getMaxAmplitude, and stop releases
 * it. Every failure is swallowed.
 */
package com.cyvania.decibel;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

public class DecibelListener {
    DecibelApp app;
    MediaRecorder mRecorder = null;

    public DecibelListener(DecibelApp app){
        try {
            this.app = app;
            AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isMicrophoneMute())
                audioManager.setMicrophoneMute(false);
            initMediaRecorder();
        }catch(Exception ex){
        }
    }

    void initMediaRecorder(){
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mRecorder.setAudioSamplingRate(8000);
            mRecorder.setAudioEncodingBitRate(32000);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioChannels(1);
            mRecorder.setOutputFile("/dev/null");
        }catch(Exception ex){
        }
    }

    /**
     * Returns the peak amplitude since the previous call, or 0 when the recorder is null or the
     * call throws.
     */
    public int getMaxAmplitude() {
        int iMax = 0;
        try{iMax = mRecorder.getMaxAmplitude();}
        catch(Exception ex){ex.printStackTrace();}
        return iMax;
    }

    public void start() {
        try {
            mRecorder.prepare();
            mRecorder.start();
        }catch(Exception ex){
        }
    }
    /**
     * Stops and releases the recorder, so this instance cannot be restarted; startListener builds
     * a new one.
     */
    public void stop() {
        try {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        } catch (Exception ex) {
        }
    }
}
