/*
 * Polls, on its own looped thread, how long ago the last packet arrived. Server events stamp each
 * packet through SetTimeStampLastPacket. Each OnExecute compares that age with the timeout: past
 * half of it, congestion is reported; past all of it, a disconnect with reconnect is triggered. It
 * then sleeps one polling period.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

public class SATaskLoopedNetConnectionWatcher implements PSTaskAsyncLooped{
	private boolean m_bExitRequested = false;
	private long m_timeStampLastPacket;
	private int m_pollingPeriod;
	private int m_timeoutDelta;
	private SAServerEvents m_serverEvents;
	/**
	 * Set in OnEntry, so a RequestExit from another thread can interrupt this thread's sleep.
	 */
	private volatile Thread m_thread;
	
	public SATaskLoopedNetConnectionWatcher(int pollingPeriod, int timeoutDelta, SAServerEvents serverEvents)
	{
		this.m_pollingPeriod = pollingPeriod;
		this.m_timeoutDelta = timeoutDelta;
		this.m_serverEvents = serverEvents;
	}

	/**
	 * Synchronized because receiver threads write the stamp while the watcher thread reads it.
	 */
	public synchronized void SetTimeStampLastPacket(long timeStampLastPacket){ this.m_timeStampLastPacket = timeStampLastPacket; }

	@Override
	public boolean OnExecute()
	{
		Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() Enter");
		if(this.m_bExitRequested == true){ return false; }
		
		// check timeout and disconnect if necessary
		int currDelta = (int)(SAUtil.UtilGetCurrentTimeStamp() - this.GetTimeStampLastPacket());
		Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() currDelta: " + currDelta);	
		// Example with timeoutDelta 4000: an age of 2500 raises congestion, 4500 disconnects, and
		// 1500 does nothing.
		if(currDelta > this.m_timeoutDelta)
		{
			Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() currDelta > m_timeoutDelta!");
			// Returning false ends the loop here, even though the disconnect path also requests an
			// exit.
			this.m_serverEvents.TriggerEventDisconnected(true);

			return false;
		}
		else if(currDelta > (double)this.m_timeoutDelta/2.0){this.m_serverEvents.CongestionMessageRaise();} // past half the timeout: report congestion

		// sleep
		try{ Thread.sleep(this.m_pollingPeriod); }
		catch(InterruptedException e)
		{ 
			Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() Interrupted Sleep");	
			// An interrupt without an exit request only starts the next poll early.
			if(true == this.m_bExitRequested){ return false; }
		}
		Log.d("SA_CONNECTION_SYNC", "SATaskLoopedNetConnectionWatcher OnExecute() Exit");
		return true;
	}

	@Override
	public boolean OnEntry()
	{
		this.m_bExitRequested = false;
		this.m_thread = Thread.currentThread();
		this.SetTimeStampLastPacket(SAUtil.UtilGetCurrentTimeStamp());
		return true;
	}

	@Override
	public void OnExit()
	{ 
		this.SetTimeStampLastPacket(0L);
	}

	@Override
	public void RequestExit()
	{
		this.m_bExitRequested = true;
		// now, not 0: a watcher past its exit check reads a delta of about 0, not a timeout
		this.SetTimeStampLastPacket(SAUtil.UtilGetCurrentTimeStamp());
		// the watcher's own thread is woken from its sleep, not the caller's
		if(this.m_thread != null){ this.m_thread.interrupt(); }
	}


	private synchronized long GetTimeStampLastPacket(){ return this.m_timeStampLastPacket; }
}
