/*
 * Bridges network receive events to the UI handler, the screen-update queue and a connection
 * watcher. Receiver code calls the TriggerEvent methods: every packet refreshes the watcher's
 * last-packet timestamp, framebuffer data is queued for the frame-buffer processor, which pulls it
 * with DisplayScreenUpdateGet, and state changes become FSTM messages carrying the event ordinal
 * in arg1. Initialize must run before any other call, since every method uses the fields it
 * creates. The watcher thread runs from TriggerEventConnected until TriggerEventDisconnected.
 */
package com.lenovo.spacedeskmodule;

import android.os.Handler;
import android.os.Message;

class SAServerEvents{
	private Handler m_UiHandler;
	private SAQueueScreenUpdates m_QueueScreenUpdates;
	private PSThreadTaskLoop m_ThreadTaskLoopNetConnectionWatcher;
	private SATaskLoopedNetConnectionWatcher m_TaskLoopedNetConnectionWatcher;	

	/**
	 * Builds the queue, an initial thread loop and the watcher task, reading polling period and
	 * timeout from SASettings once, so later settings changes do not reach this watcher.
	 */
	public void Initialize(Handler uiHandler)
	{
		this.m_UiHandler = uiHandler;
		this.m_QueueScreenUpdates = new SAQueueScreenUpdates();
		this.m_ThreadTaskLoopNetConnectionWatcher = new PSThreadTaskLoop();
		this.m_TaskLoopedNetConnectionWatcher = new SATaskLoopedNetConnectionWatcher(SASettings.getInstance().getConWatcherPollingPeriod(), 
																						SASettings.getInstance().getConWatcherTimeoutDelta(), 
																						this);
	}
	
	void TriggerEventConnected()
	{
		this._sendMessage(SAMessageHandlerActivityDisplay.SA_UI_HANDLER_MESSAGE_TYPE_FSTM, SAFstm.SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_CONNECTED.ordinal(), null);
		
		// A new thread loop is made on every connect while the same watcher task object is reused;
		// its OnEntry resets the exit flag and timestamp each time.
		this.m_ThreadTaskLoopNetConnectionWatcher = new PSThreadTaskLoop();	
		this.m_ThreadTaskLoopNetConnectionWatcher.Start(this.m_TaskLoopedNetConnectionWatcher);
		this.m_TaskLoopedNetConnectionWatcher.SetTimeStampLastPacket(SAUtil.UtilGetCurrentTimeStamp());
	}
	
	/**
	 * The watcher itself calls this on timeout, so the exit request may come from the thread being
	 * stopped.
	 */
	void TriggerEventDisconnected(boolean enable_reconnect)
	{
		this.m_ThreadTaskLoopNetConnectionWatcher.RequestExit();
	
		// The clear marker makes the frame-buffer processor send a pending frame acknowledgement
		// and reset its fragment counter.
		this._InsertQueueScreenUpdatesThreadRendererOptionClear();

		int disc_event = (enable_reconnect)?SAFstm.SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON.ordinal():SAFstm.SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF.ordinal();	
		this._sendMessage(SAMessageHandlerActivityDisplay.SA_UI_HANDLER_MESSAGE_TYPE_FSTM, disc_event, null);
	}	

	void TriggerEventPacketReceivedHeaderOnly(PROTOCOL_SPCDSK_SMPL_HEADER serverHeader)
	{
		this.m_TaskLoopedNetConnectionWatcher.SetTimeStampLastPacket(SAUtil.UtilGetCurrentTimeStamp());

		// Header types other than visibility and power suspend still send a message, with the MAX
		// header-type ordinal as its argument.
		int disp_message = CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX.ordinal();
		if(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY == serverHeader.getHeaderType())
		{
			disp_message = (serverHeader.getVisibility() == 0)?SAFstm.SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_OFF.ordinal():SAFstm.SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON.ordinal();
		}
		else if(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_POWER_SUSPEND_HIBERNATE == serverHeader.getHeaderType())
		{
			disp_message = SAFstm.SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_POWER_SUSPEND.ordinal();
		}

		this._sendMessage(SAMessageHandlerActivityDisplay.SA_UI_HANDLER_MESSAGE_TYPE_FSTM, disp_message, null);
	}

	void TriggerEventPacketReceivedData(PROTOCOL_V3DDK_SMPL_BUFFER data)
	{
		this.m_TaskLoopedNetConnectionWatcher.SetTimeStampLastPacket(SAUtil.UtilGetCurrentTimeStamp());
		this.m_QueueScreenUpdates.Insert(data);
	}

	/**
	 * A ping also queues a clear marker, so the fragment counter is reset between frames.
	 */
	void TriggerEventPacketReceivedPing()
	{
		this.m_TaskLoopedNetConnectionWatcher.SetTimeStampLastPacket(SAUtil.UtilGetCurrentTimeStamp());
		this._InsertQueueScreenUpdatesThreadRendererOptionClear();
	}
	
	void TriggerEventAudioDisconnected() {
	}

	void ScreenUpdateEventSubscribe(SAEventHandler eventHandler, int eventIdToSubscribe)
	{
		this.m_QueueScreenUpdates.EventSubscribe(eventHandler, eventIdToSubscribe);
	}

	void CongestionMessageRaise()
	{
		this._sendMessage(SAMessageHandlerActivityDisplay.SA_UI_HANDLER_MESSAGE_TYPE_CONGESTION, 0, null);
	}

	PROTOCOL_V3DDK_SMPL_BUFFER DisplayScreenUpdateGet()
	{
		return this.m_QueueScreenUpdates.Remove();
	}

	boolean DisplayScreenUpdateIsEmpty()
	{
		return this.m_QueueScreenUpdates.IsEmpty();
	}

	private void _InsertQueueScreenUpdatesThreadRendererOptionClear()
	{
		PROTOCOL_V3DDK_SMPL_BUFFER bufferScreenUpdate = new PROTOCOL_V3DDK_SMPL_BUFFER();
		bufferScreenUpdate.setThreadRenderOption(CONST.SA_THREAD_RENDER_OPTION.SA_THREAD_RENDERER_OPTION_CLEAR);
		this.m_QueueScreenUpdates.Insert(bufferScreenUpdate);
	}

	/**
	 * Builds a fresh Message on each call; with no handler set, the message is dropped without
	 * error.
	 */
	private void _sendMessage(int messageId, int messageArgument, Object messageContents)
	{
		Message msg = new Message();
		msg.what = messageId;
		msg.arg1 = messageArgument;
		msg.obj = messageContents;
		if (null != this.m_UiHandler){this.m_UiHandler.sendMessage(msg);}
	}
}
