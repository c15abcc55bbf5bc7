/*
 * Runs on its own looped thread, draining the server-events screen-update queue whenever
 * EVENT_TASK_SUBMIT is signalled. Framebuffer packets go to four reusable decoders in turn through
 * a four-slot task queue. After each frame end or every fourth fragment, it waits for the
 * decoders, presents the surface and transmits a frame acknowledgement. Clear markers reset the
 * fragment counter; OnEntry subscribes to the queue and starts the decode queue, and OnExit stops
 * it.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import java.lang.ref.WeakReference;

///////////////////////////////////////////////////////////////////////////////
// Class: SATaskLoopedFrameBufferProcessor                                   //
///////////////////////////////////////////////////////////////////////////////
public class SATaskLoopedFrameBufferProcessor implements PSTaskAsyncLooped{
	private static final int EVENT_EXIT				= 0x00000001;
	private static final int EVENT_TASK_SUBMIT		= 0x00000002;

	private WeakReference<SAGLSurfaceView> m_SAGLSurfaceViewWeakRef;
	private SAServerEvents m_ServerEvents;
	private SANetClient m_SANetClient;
	private PSTaskQueue m_TaskQueueDecodeRender;
	private SATaskQueuedDecoder m_TaskQueuedDecoder[];
	private boolean m_bExitRequested = false;
	/**
	 * Counts fragments since the last clear marker; modulo 4 it selects the decoder slot.
	 */
	private int m_FragmentCounter;
	private final SAEventHandler m_EventHandler;	
	private boolean m_ComingFromBackground;
	
	public SATaskLoopedFrameBufferProcessor(SAServerEvents serverEvents, SANetClient client, SAGLSurfaceView saGLSurfaceView)
	{
		this.m_FragmentCounter = 0;
		this.m_EventHandler = new SAEventHandler(3);	
		this.m_ServerEvents = serverEvents;
		this.m_SANetClient = client;
		this.m_TaskQueueDecodeRender = new PSTaskQueue(4);
		this.m_TaskQueuedDecoder = new SATaskQueuedDecoder[4];
		for (int i = 0; i < this.m_TaskQueuedDecoder.length; i++){ this.m_TaskQueuedDecoder[i] = new SATaskQueuedDecoder(saGLSurfaceView); }
		// Held weakly; once the view is gone, framebuffer packets are dropped without decoding.
		this.m_SAGLSurfaceViewWeakRef = new WeakReference<SAGLSurfaceView>(saGLSurfaceView); 
	}

	public void Initialize()
	{
		this.m_FragmentCounter = 0;
		this.m_bExitRequested = false;
	}

	@Override
	public boolean OnEntry()
	{
		SAGLSurfaceView saGLSurfaceView = this.m_SAGLSurfaceViewWeakRef.get();
		// Preliminary size until the first framebuffer header supplies the real resolution.
		if (null != saGLSurfaceView){saGLSurfaceView.setResolution(640, 480);}
		this.m_ServerEvents.ScreenUpdateEventSubscribe(this.m_EventHandler, EVENT_TASK_SUBMIT);
		this.m_TaskQueueDecodeRender.Start();
		return true;
	}

	@Override
	public void OnExit()
	{
		this.m_TaskQueueDecodeRender.Stop();
	}

	@Override
	public void RequestExit()
	{
		// The flag is set before the signal, so a drain already in progress also stops at its next
		// buffer.
		this.m_bExitRequested = true;	
		this.m_EventHandler.SetEvent(EVENT_EXIT);
	}

	@Override
	public boolean OnExecute()
	{
		boolean bRefreshOnFragmentEnd = false;
		try
		{
			this.m_EventHandler.WaitForEvent();
		}
		catch(InterruptedException e)
		{
			Log.e("SA_NETWORK_DISCOVERY", "SATaskLoopedFrameBufferProcessor OnExecute WaitForEvent Exception: "+e);
		}

		// check exit event
		if(this.m_EventHandler.IsSignalled(EVENT_EXIT)){ return false; }
		else if(this.m_EventHandler.IsSignalled(EVENT_TASK_SUBMIT))
		{
			// Reset before draining, so a signal raised by inserts during the drain is not erased.
			this.m_EventHandler.ResetEvent(EVENT_TASK_SUBMIT);
			for (;;)
			{
				PROTOCOL_V3DDK_SMPL_BUFFER bufferScreenUpdate = this.m_ServerEvents.DisplayScreenUpdateGet();
				if(null != bufferScreenUpdate)
				{
					if(true == this.m_bExitRequested){ break; }

					if (bufferScreenUpdate.getThreadRenderOption() == CONST.SA_THREAD_RENDER_OPTION.SA_THREAD_RENDERER_OPTION_CLEAR)
					{
						// Example: after five non-final fragments the counter is 5, and 5 % 4 = 1,
						// so an acknowledgement is sent; at 4 or 8 none is sent here.
						if (this.m_FragmentCounter % 4 != 0) {
							java.nio.ByteBuffer packetNew = SANetProtocol.getInstance().FrameAcknowledgePacketCreate();
							this.m_SANetClient.Transmit(packetNew);
						}
						this.m_FragmentCounter = 0;
						continue;
					}
					else if(bufferScreenUpdate.getThreadRenderOption() == CONST.SA_THREAD_RENDER_OPTION.SA_THREAD_RENDERER_OPTION_PRESENT) {
						// Present markers carry nothing to decode and are skipped.
						continue;
					}

					bRefreshOnFragmentEnd = this._processFrameBufferUpdate(bufferScreenUpdate);					
					if (bRefreshOnFragmentEnd){
						java.nio.ByteBuffer packetNew = SANetProtocol.getInstance().FrameAcknowledgePacketCreate();
						this.m_SANetClient.Transmit(packetNew);
					}

				}else{break;}
			}
		}
		return true;
	}

	/**
	 * Decodes one framebuffer fragment and reports whether it presented; the caller turns true
	 * into an acknowledgement. Example: five fragments with nonzero fragmentInfo, then one with 0.
	 * The first five use slots 0,1,2,3,0, raise the counter to 5 and present after slot 3. The
	 * sixth uses slot 5 % 4 = 1 and presents as the frame end. Waiting for idle before each
	 * present leaves all slots free before any is reused.
	 */
	private boolean _processFrameBufferUpdate(PROTOCOL_V3DDK_SMPL_BUFFER bufferScreenUpdate)
	{
		boolean bRefreshOnFragmentEnd = false;
		if(bufferScreenUpdate.getHeader().getHeaderType().equals(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER))
		{
			SAGLSurfaceView saGLSurfaceView = this.m_SAGLSurfaceViewWeakRef.get();
			if (null == saGLSurfaceView){return bRefreshOnFragmentEnd;}

			saGLSurfaceView.setResolution(bufferScreenUpdate.getHeader().getFrameBufferWidth(), bufferScreenUpdate.getHeader().getFrameBufferHeight());
			int index = this.m_FragmentCounter % 4;
			int fragmentInfo = bufferScreenUpdate.getHeader().getFragmentInfo();

			this.m_TaskQueuedDecoder[index].Initialize(bufferScreenUpdate);
			this.m_TaskQueueDecodeRender.TaskSubmit(this.m_TaskQueuedDecoder[index]);

			// refresh at the end of each fragment

			if(fragmentInfo == 0)
			{

				this.m_TaskQueueDecodeRender.WaitForIdle();
				if (this.m_ComingFromBackground == false) {
					saGLSurfaceView.present();
					bRefreshOnFragmentEnd = true;
				}
			}
			else
			{
				this.m_FragmentCounter++;

				if (3 == index)
				{
					this.m_TaskQueueDecodeRender.WaitForIdle();
					if (this.m_ComingFromBackground == false) {
						saGLSurfaceView.present();
						bRefreshOnFragmentEnd = true;
					}
				}
			}

			// after returning from background, present once the queue is drained
			if ((this.m_ServerEvents.DisplayScreenUpdateIsEmpty()) && (this.m_ComingFromBackground)){
				// While coming from background, the per-fragment presents are suppressed and only
				// this one shows the surface, once the queue is empty; no acknowledgement is
				// reported for it.
				saGLSurfaceView.present();

				this.m_ComingFromBackground = false;

			}
		}
		else { bufferScreenUpdate.setData(null); }
		return bRefreshOnFragmentEnd;
	}

	public void SetComingFromBackground(boolean comingFromBackground) {
		m_ComingFromBackground = comingFromBackground;
	}
}
