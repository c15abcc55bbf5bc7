/*
 * Holds screen-update buffers in first-in, first-out order and sets a subscribed SAEventHandler
 * event whenever one is added. Code watching that event then knows to drain the queue with Remove
 * until it returns null.
 */
package com.lenovo.spacedeskmodule;

import java.util.concurrent.ConcurrentLinkedQueue;

class SAQueueScreenUpdates
{
    private ConcurrentLinkedQueue<PROTOCOL_V3DDK_SMPL_BUFFER> m_VectorScreenUpdates;
    private SAEventHandler m_SubscribedEvent;
    private int m_SubscribedEventID;

    public SAQueueScreenUpdates()
    {
        this.m_VectorScreenUpdates = new ConcurrentLinkedQueue<PROTOCOL_V3DDK_SMPL_BUFFER>();
    }

    /**
     * A null handler is ignored and keeps any earlier subscription. The event is set at once so
     * that updates queued before subscribing are not missed.
     */
    public void EventSubscribe(SAEventHandler eventHandler, int EventID)
    {
        if (null == eventHandler)
        {
            return;
        }

        m_SubscribedEvent = eventHandler;
        m_SubscribedEventID = EventID;
        m_SubscribedEvent.SetEvent(m_SubscribedEventID);
    }

    //the queue is a ConcurrentLinkedQueue, so insert and remove are thread safe
    public void Insert(PROTOCOL_V3DDK_SMPL_BUFFER ScreenUpdate)
    {
        this.m_VectorScreenUpdates.add(ScreenUpdate);
        if(m_SubscribedEvent != null){
            m_SubscribedEvent.SetEvent(m_SubscribedEventID);
        }
    }

    public boolean IsEmpty()
    {
        return this.m_VectorScreenUpdates.isEmpty();
    }

    /**
     * Returns the oldest buffer, or null when the queue is empty. Check the result rather than
     * relying on an earlier IsEmpty, which another thread may have made stale.
     */
    public PROTOCOL_V3DDK_SMPL_BUFFER Remove()
    {
        return this.m_VectorScreenUpdates.poll();
    }

    /**
     * ConcurrentLinkedQueue counts by walking its nodes, so this takes time proportional to the
     * length and is only approximate while other threads add or remove.
     */
    public int Size()
    {
        return this.m_VectorScreenUpdates.size();
    }
}
