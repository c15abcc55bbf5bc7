/*
 * Drives the client side of one display connection and an optional audio connection. Outgoing work
 * goes through two task queues, one for display and one for audio. Incoming data is handled by
 * looped receiver tasks running on PSThreadTaskLoop threads. The expected order is Connect, which
 * queues the connect task, then Start, which launches the receiver thread and sends the display
 * connect request, and finally Disconnect and WaitForExit. The audio side mirrors this with
 * AudioConnect, AudioStart and TransmitDisconnectAudio, and failures along the way are reported to
 * the server-events object as disconnect events rather than thrown.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import java.nio.ByteBuffer;

public class SANetClient
{

    private boolean m_AudioEnable = false;

    private PSThreadTaskLoop m_ThreadTaskLoopNetReceiver = new PSThreadTaskLoop();
    private PSThreadTaskLoop m_ThreadTaskLoopNetAudioReceiverRenderer;
    private final SATaskLoopedNetReceiver m_TaskLoopedNetReceiver;
    private final SATaskLoopedNetAudioReceiverRenderer m_TaskLoopedNetAudioReceiverRenderer;
    private final PSTaskQueue m_TaskQueueNetTransmitter;
    private final PSTaskQueue m_TaskQueueNetAudioTransmitter;
    private final SANetEncryption m_NetEncryption;
    private final SAServerEvents m_ServerEvents;

    /**
     * One-shot flag: the next Disconnect then never asks for a reconnect, and it clears the flag.
     */
    private boolean m_NextDisconnectIsTimeout;

    public SANetClient( SAServerEvents serverEvents, SANetEncryption encryption )
    {
        m_TaskLoopedNetReceiver = new SATaskLoopedNetReceiver( serverEvents, this );
        m_TaskLoopedNetAudioReceiverRenderer = new SATaskLoopedNetAudioReceiverRenderer( serverEvents, this );
        m_TaskQueueNetTransmitter = new PSTaskQueue( 1 );
        m_TaskQueueNetAudioTransmitter = new PSTaskQueue( 1 );
        m_NetEncryption = encryption;
        m_ServerEvents = serverEvents;
    }

    void Connect( String strIpAddress )
    {
        // If the queue cannot start, no connect task is queued and a disconnect without reconnect
        // is raised instead.
        if( m_TaskQueueNetTransmitter.Start() )
        {
            SATaskQueuedNetConnect serverConnectTask = new SATaskQueuedNetConnect( strIpAddress, m_TaskLoopedNetReceiver, m_NetEncryption );
            m_TaskQueueNetTransmitter.TaskSubmit( serverConnectTask );
        }
        else
            m_TaskLoopedNetReceiver.ServerEventsGet().TriggerEventDisconnected( false );
    }

    boolean Start( boolean bReconnect )
    {
        // Each Start creates a fresh thread object for the receiver task; WaitForExit and
        // Disconnect act on whichever thread was created last.
        m_ThreadTaskLoopNetReceiver = new PSThreadTaskLoop();
        if( !m_ThreadTaskLoopNetReceiver.Start( m_TaskLoopedNetReceiver ) )
        {
            m_TaskLoopedNetReceiver.ServerEventsGet().TriggerEventDisconnected( bReconnect );
            return false;
        }

        ByteBuffer byteBufferConnectRequest = SANetProtocol.getInstance().DisplayConnectRequestCreate();
        if( byteBufferConnectRequest == null )
        {
            m_TaskLoopedNetReceiver.ServerEventsGet().TriggerEventDisconnected( bReconnect );
            return false;
        }

        // Transmit only queues the request, so true means it was submitted, not that it was sent.
        boolean bResult = Transmit( byteBufferConnectRequest );
        if( !bResult )
            m_TaskLoopedNetReceiver.ServerEventsGet().TriggerEventDisconnected( bReconnect );
        return bResult;
    }

    void Disconnect( boolean bReconnect )
    {
        Log.d( "SA_NETWORK_CONNECTION", "Disconnect enter" );
        // Example: with the timeout flag set and bReconnect true, reconnect is turned off and the
        // flag is cleared, so a later Disconnect(true) asks for a reconnect again.
        m_TaskLoopedNetReceiver.SetHasToReconnect( !m_NextDisconnectIsTimeout && bReconnect );
        if( m_NextDisconnectIsTimeout )
            m_NextDisconnectIsTimeout = false;
        // If the receiver thread holds no looped task, the exit request goes straight to the task
        // object; otherwise it goes through the thread.
        if( m_ThreadTaskLoopNetReceiver.GetTaskLooped() == null )
        {
            Log.d( "SA_NETWORK_CONNECTION", "m_ThreadTaskLoopNetReceiver.GetTaskLooped() == null" );
            m_TaskLoopedNetReceiver.RequestExit();
        }
        else
        {
            Log.d( "SA_NETWORK_CONNECTION", "m_ThreadTaskLoopNetReceiver.GetTaskLooped() != null" );
            m_ThreadTaskLoopNetReceiver.RequestExit();
        }
        // Both transmit queues are stopped and the audio receiver is asked to exit too: an audio
        // disconnect queued after this is refused by the stopped queue, and a reconnect must not
        // leave the old audio connection open.
        m_TaskQueueNetTransmitter.Stop();
        if( m_TaskQueueNetAudioTransmitter != null )
            m_TaskQueueNetAudioTransmitter.Stop();
        m_TaskLoopedNetAudioReceiverRenderer.RequestExit();
    }

    void AudioConnect( String strIpAddress )
    {
        Log.d( "SA_NETWORK_CONNECTION", "AudioConnect enter" );
        if( m_TaskQueueNetAudioTransmitter.Start() )
        {
            SATaskQueuedNetAudioConnect serverConnectTask = new SATaskQueuedNetAudioConnect( strIpAddress, false, m_TaskLoopedNetAudioReceiverRenderer, m_NetEncryption );
            m_TaskQueueNetAudioTransmitter.TaskSubmit( serverConnectTask );
        }
        else
        {
            Log.e( "SA_NETWORK_CONNECTION", "AudioConnect m_TaskQueueNetAudioTransmitter.Start failed!\n" );
            m_TaskLoopedNetAudioReceiverRenderer.ServerEventsGet().TriggerEventAudioDisconnected();
        }
    }

    boolean AudioStart()
    {
        Log.d( "SA_NETWORK_CONNECTION", "AudioStart enter" );
        // As in Start, each call creates a new thread for the audio receiver task.
        m_ThreadTaskLoopNetAudioReceiverRenderer = new PSThreadTaskLoop();
        if( !m_ThreadTaskLoopNetAudioReceiverRenderer.Start( m_TaskLoopedNetAudioReceiverRenderer ) )
        {
            m_TaskLoopedNetAudioReceiverRenderer.ServerEventsGet().TriggerEventAudioDisconnected();
            Log.e( "SA_NETWORK_CONNECTION", "SANetClient::Start m_ThreadTaskLoopNetReceiver.Start failed!\n" );
            return false;
        }

        return true;
    }

    void TransmitDisconnectAudio()
    {
        Log.d( "SA_NETWORK_CONNECTION", "TransmitDisconnectAudio enter" );
        SATaskQueuedNetAudioDisconnect serverDisconnectTask = new SATaskQueuedNetAudioDisconnect( m_TaskLoopedNetAudioReceiverRenderer );
        m_TaskQueueNetAudioTransmitter.TaskSubmit( serverDisconnectTask );
    }

    void WaitForExit()
    {
        // Blocks until the receiver thread from the last Start has ended.
        m_ThreadTaskLoopNetReceiver.Wait();
    }

    boolean Transmit( ByteBuffer bbToSend )
    {
        // Each transmit needs a transmit task from the receiver; when none is returned, nothing is
        // queued and false is returned.
        SATaskQueuedNetTransmit task = m_TaskLoopedNetReceiver.TaskNetTransmitCreate();
        if( task == null )
            return false;
        task.Initialize( bbToSend );
        m_TaskQueueNetTransmitter.TaskSubmit( task );
        return true;
    }

    void TransmitDisconnect()
    {
        SATaskQueuedNetTransmit task = m_TaskLoopedNetReceiver.TaskNetTransmitCreate();
        if( task == null )
            return;
        task.Initialize( SANetProtocol.getInstance().DisconnectPacketCreate() );
        // Unlike Transmit, this uses the TaskSubmit overload with true as its second argument.
        m_TaskQueueNetTransmitter.TaskSubmit( task, true );
    }

    String IpAddressRemoteGet()
    {
        return m_TaskLoopedNetReceiver.ConnectionGet().IpAddressRemoteGet();
    }


    boolean AudioEnableGet()
    {
        // Only stored here; nothing in this class reads it to decide anything.
        return m_AudioEnable;
    }

    public void Uninitialize()
    {
        // Stops only the audio queue; the display queue and the receiver thread are handled by
        // Disconnect.
        Log.d( "SA_NETWORK_CONNECTION", "Destroy enter" );
        if( m_TaskQueueNetAudioTransmitter != null )
            m_TaskQueueNetAudioTransmitter.Stop();
    }

    public void AudioEnableSet( boolean bEnable )
    {
        m_AudioEnable = bEnable;
    }

    public void SetNextDisconnectIsTimeout( boolean nextDisconnectIsTimeout )
    {
        m_NextDisconnectIsTimeout = nextDisconnectIsTimeout;
    }
}
