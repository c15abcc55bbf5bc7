/*
 * Plays raw PCM through one AudioTrack at 48 kHz, 16-bit, stereo, in low-latency mode. Calls go
 * Initialize, Start, Render for each chunk, Stop, then Uninitialize. Every method except
 * Uninitialize catches any exception, logs it under SA_AUDIO and returns false. So Start, Stop or
 * Render with no track, before Initialize or after Uninitialize, yields false rather than a crash.
 */
package com.lenovo.spacedeskmodule;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

class SAAudioRenderer
{
    private AudioTrack m_AudioTrack;

    public SAAudioRenderer()
    {

    }

    public boolean Initialize()
    {
        try
        {
            // Uses the smallest buffer the platform accepts for this format, which keeps little
            // audio queued and so keeps latency low.
            int bufSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            m_AudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(48000)
                            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                            .build())
                    .setBufferSizeInBytes(bufSize)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();

            return true;
        }
        catch (Exception ex)
        {
            Log.e("SA_AUDIO", "SAAudioRenderer Initialize failed! - " + ex);
            return false;
        }
    }

    /**
     * Releases the track and nulls it; further calls do nothing while the track is null.
     */
    public void Uninitialize()
    {
        if (m_AudioTrack != null)
        {
            m_AudioTrack.release();
            m_AudioTrack = null;
        }
    }

    public boolean Start()
    {
        try
        {
            m_AudioTrack.play();

            return true;
        }
        catch (Exception ex)
        {
            Log.e("SA_AUDIO", "SAAudioRenderer Start failed! - " + ex);
            return false;
        }
    }

    public boolean Stop()
    {
        try
        {
            // flush discards only on a paused or stopped track, so the track is paused first.
            m_AudioTrack.pause();
            m_AudioTrack.flush();
            m_AudioTrack.stop();

            return true;
        }
        catch (Exception ex)
        {
            Log.e("SA_AUDIO", "SAAudioRenderer Stop failed! - " + ex);
            return false;
        }
    }

    /**
     * Writes the chunk from offset 0 with its size narrowed to int. In the track's default
     * streaming mode the call blocks until the bytes are queued.
     */
    public boolean Render(byte[] audio_data, long audio_size)
    {
        try
        {
            m_AudioTrack.write(audio_data, 0, (int)audio_size);
            return true;
        }
        catch (Exception ex)
        {
            Log.e("SA_AUDIO", "SAAudioRenderer Render failed! - " + ex);
            return false;
        }
    }



}
