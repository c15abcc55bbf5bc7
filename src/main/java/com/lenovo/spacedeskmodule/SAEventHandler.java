/*
 * Bit-flag event that lets one thread block until another signals it. The constructor fixes a mask
 * of accepted flags plus the interrupt bit. SetEvent and ResetEvent set or clear bits and wake all
 * waiters, while WaitForEvent blocks until any bit is set and returns all set bits without
 * clearing them.
 */
package com.lenovo.spacedeskmodule;

public class SAEventHandler
{
    private static final int EVENT_INTERRUPT		= 0x0000F000;
    private final int m_EventFlag;
    private int m_SignalEventFlag;

    public SAEventHandler(int EventFlag)
    {
        m_SignalEventFlag = 0;
        m_EventFlag = (EventFlag | EVENT_INTERRUPT);
    }

    public void Interrupt(boolean bInterrupt)
    {
        if(true == bInterrupt)
        {
            SetEvent(EVENT_INTERRUPT);
        }
        else
        {
            ResetEvent(EVENT_INTERRUPT);
        }
    }

    public int WaitForEvent() throws InterruptedException
    {
        int SignalEventFlag;
        synchronized (this)
        {
            // The loop guards against spurious wakeups and against a ResetEvent that cleared the
            // bits before this thread ran.
            while (m_SignalEventFlag == 0)
                wait();
            SignalEventFlag = m_SignalEventFlag;
        }
        return SignalEventFlag;
    }

    public Boolean IsSignalled(int EventFlag)
    {
        synchronized (this)
        {
            if ((m_EventFlag & EventFlag) == 0)
                return false;
            if ((m_SignalEventFlag & EventFlag) != 0)
                return true;
        }
        return false;
    }

    public void SetEvent(int EventFlag)
    {
        synchronized (this)
        {
            // Flags that share no bit with the mask are ignored: with a mask of 0x1, SetEvent(0x2)
            // does nothing.
            if ((m_EventFlag & EventFlag) == 0)
                return;

            m_SignalEventFlag |= EventFlag;
            notifyAll();
        }
    }

    public void ResetEvent(int EventFlag)
    {
        synchronized (this)
        {
            if ((m_EventFlag & EventFlag) == 0)
                return;

            m_SignalEventFlag &= ~EventFlag;
            notifyAll();
        }
    }
}
