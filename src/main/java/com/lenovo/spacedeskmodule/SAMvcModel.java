/*
 * Holds connection-level state that sits outside the network layer: a frame-buffer processing task
 * run on its own thread loop, the time the connection started, and text traces of state-machine
 * transitions. Initialize starts the processing thread. Uninitialize asks that thread to exit and
 * blocks until it has ended, so the two are called in that order.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

public class SAMvcModel
{

    /**
     * Zero means no connection time is recorded.
     */
    private long m_ConnectedTime = 0;
    private String m_StateTraceCode = "";
    private String m_EventTraceCode = "";

    private final SATaskLoopedFrameBufferProcessor m_TaskLoopedFrameBufferProcessor;
    private PSThreadTaskLoop m_ThreadTaskLoopedFrameBufferProcessor = new PSThreadTaskLoop();

    public SAMvcModel( SAServerEvents serverEvents, SANetClient netClient, SAGLSurfaceView view )
    {
        m_TaskLoopedFrameBufferProcessor = new SATaskLoopedFrameBufferProcessor( serverEvents, netClient, view );
    }

    public void Initialize()
    {
        m_TaskLoopedFrameBufferProcessor.Initialize();
        if( !m_ThreadTaskLoopedFrameBufferProcessor.Start( m_TaskLoopedFrameBufferProcessor ) )
            Log.d( "SA_THREAD_SYNC", "SAMvcModel m_ThreadTaskLoopedFrameBufferProcessor.Start() false!" );
    }

    public void Uninitialize()
    {
        m_ThreadTaskLoopedFrameBufferProcessor.RequestExit();
        m_ThreadTaskLoopedFrameBufferProcessor.Wait();
    }

    public void ConnectionTimeIndicateConnection()
    {
        // Only the first indication after a reset is kept, so repeated calls do not move the start
        // time.
        if( 0 == m_ConnectedTime )
            m_ConnectedTime = System.currentTimeMillis();
    }

    public long ConnectionTimeGet( boolean reset )
    {
        long timeSec = 0;

        if( 0 != m_ConnectedTime )
        {
            long milliSec = System.currentTimeMillis() - m_ConnectedTime;
            // Anything under one second still reports 1, so a recorded connection never reads as
            // 0. Longer times are truncated to whole seconds, so 2500 ms gives 2.
            if( milliSec < 1000 )
                timeSec = 1;
            else
                timeSec = ( m_ConnectedTime != 0 ? ( System.currentTimeMillis() - m_ConnectedTime ) / 1000 : 0 );

            if( reset )
                m_ConnectedTime = 0;
        }

        return timeSec;
    }

    public void FstmStateTransitionTraceLog( SAFstm.SA_FSTM_STATE destinationState, SAFstm.SA_FSTM_EVENT event )
    {
        // Each ordinal is appended with a trailing dash, so states 2 then 5 give "2-5-", which the
        // getter returns as "2-5".
        m_StateTraceCode = m_StateTraceCode + destinationState.ordinal() + "-";
        m_EventTraceCode = m_EventTraceCode + event.ordinal() + "-";
    }

    public String FstmStateTransitionTraceStateGet()
    {
        return ( m_StateTraceCode.charAt( m_StateTraceCode.length() - 1 ) == '-' ? m_StateTraceCode.substring( 0, m_StateTraceCode.length() - 1 ) : m_StateTraceCode );
    }

    public String FstmStateTransitionTraceEventGet()
    {
        return ( m_EventTraceCode.charAt( m_EventTraceCode.length() - 1 ) == '-' ? m_EventTraceCode.substring( 0, m_EventTraceCode.length() - 1 ) : m_EventTraceCode );
    }

    public void SetComingFromBackground( boolean comingFromBackground )
    {
        m_TaskLoopedFrameBufferProcessor.SetComingFromBackground( comingFromBackground );
    }

};
