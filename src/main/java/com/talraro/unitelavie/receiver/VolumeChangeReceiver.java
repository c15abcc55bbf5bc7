/*
 * Watches system volume-change broadcasts and reports the music-stream volume to one listener.
 * registerReceiver registers an inner BroadcastReceiver on the application context, and
 * unregisterReceiver removes it and drops the listener. The inner receiver holds the outer object
 * only weakly, so the registration alone does not keep it alive. It reads the volume from the
 * AudioManager rather than from the broadcast extras.
 */
package com.talraro.unitelavie.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.talraro.unitelavie.UniteLAVIEApplication;

import java.lang.ref.WeakReference;

public class VolumeChangeReceiver {
    private final static String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private final static String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    private static class VolumeBroadcastReceiver extends BroadcastReceiver {

        private final WeakReference<VolumeChangeReceiver> mReceiverWeakReference;

        public VolumeBroadcastReceiver(VolumeChangeReceiver receiver) {
            mReceiverWeakReference = new WeakReference<>(receiver);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only music-stream changes pass; a missing stream-type extra defaults to -1, which
            // matches no stream.
            if (VOLUME_CHANGED_ACTION.equals(intent.getAction()) &&
                    intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC) {
                VolumeChangeReceiver volumeChangeReceiverReference = mReceiverWeakReference.get();
                if (volumeChangeReceiverReference != null) {
                    VolumeChangeListener listener = volumeChangeReceiverReference.getVolumeChangeListener();
                    if (listener != null) {
                        int volume = volumeChangeReceiverReference.getCurrentMusicVolume();
                        // A result of -1 means there is no AudioManager, and then the listener is
                        // not called.
                        if (volume >= 0) {
                            listener.onVolumeChanged(volume);
                        }
                    }
                }
            }
        }
    }

    private boolean mRegistered = false;

    private VolumeBroadcastReceiver mVolumeBroadcastReceiver;

    private final AudioManager mAudioManager;

    private final Context mContext;

    private VolumeChangeListener mVolumeChangeListener;

    public int getCurrentMusicVolume() {
        return mAudioManager != null ? mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : -1;
    }

    public int getMaxMusicVolume() {
        return mAudioManager != null ? mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15;
    }

    public VolumeChangeListener getVolumeChangeListener() {
        return mVolumeChangeListener;
    }

    public void setVolumeChangeListener(VolumeChangeListener listener) {
        mVolumeChangeListener =  listener;
    }

    public interface VolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    public VolumeChangeReceiver() {
        // The application context keeps the registration from being tied to any activity's
        // lifetime.
        mContext = UniteLAVIEApplication.getContext();
        mAudioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void registerReceiver() {
        mVolumeBroadcastReceiver = new VolumeBroadcastReceiver(this);

        IntentFilter filter = new IntentFilter();
        // The filter matches on action alone; the stream type is checked in onReceive.
        filter.addAction(VOLUME_CHANGED_ACTION);
        mContext.registerReceiver(mVolumeBroadcastReceiver, filter);
        mRegistered = true;
    }

    public void unregisterReceiver() {
        // The flag avoids the IllegalArgumentException Android throws when unregistering a
        // receiver that is not registered.
        if (mRegistered) {
            mContext.unregisterReceiver(mVolumeBroadcastReceiver);
            // The listener is cleared, so after registering again, setVolumeChangeListener must be
            // called before any callbacks arrive.
            mVolumeChangeListener = null;
            mRegistered = false;
        }
    }
}
