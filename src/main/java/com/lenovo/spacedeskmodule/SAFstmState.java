/*
 * Holds one machine state: its status text, an optional entry action, and a table of event
 * handlers. The machine calls ProcessStateEntry when the state is entered and ProcessEvent for
 * each event; ProcessEvent returns the state to move to. All three parts are fixed at
 * construction.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// Finite State Transition Machine - State: status text, entry action and one handler per event
// ===============================================================================================
class SAFstmState {

    /**
     * Read back unchanged by GetStatusIndicatorText.
     */
    private final String m_StatusIndicatorText;
    /**
     * Null for states without an entry action.
     */
    private final SAFstmStateEntryHandler m_StateEntryHandler;
    /**
     * Indexed by SA_FSTM_EVENT ordinal.
     */
    private final SAFstmEventHandler[] m_EventHandlers;

    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmState(String statusIndicatorText,
                       SAFstmStateEntryHandler stateEntryHandler,
                       SAFstmEventHandler[] eventHandlers) {
        // The handler array is stored as given, not copied, so later changes to it by the caller
        // also change this state.
        m_StatusIndicatorText = statusIndicatorText;
        m_StateEntryHandler = stateEntryHandler;
        m_EventHandlers = eventHandlers;
    }

    // =======================================================================
    // State entry: previousState is the state left, event the one that caused the move
    // (SA_FSTM_EVENT_MAX when none did)
    // =======================================================================
    void ProcessStateEntry(SAFstmEventParameters fstmEventParameters,
                           SA_FSTM_STATE previousState,
                           SA_FSTM_EVENT event) {
        // A null entry handler means entry does nothing; there is no default action in that case.
        if (m_StateEntryHandler != null)
            m_StateEntryHandler.OnStateEntry(fstmEventParameters, previousState, event);
    }

    // =======================================================================
    // Event processing: returns the follow-up state
    // =======================================================================
    SA_FSTM_STATE ProcessEvent(SA_FSTM_EVENT event, SAFstmEventParameters fstmEventParameters) {
        // The array must have a non-null handler at every event's ordinal. A shorter array throws
        // ArrayIndexOutOfBoundsException, and a null slot throws NullPointerException. For
        // example, an event with ordinal 3 needs a handler in slot 3.
        return m_EventHandlers[event.ordinal()].OnEvent(fstmEventParameters);
    }

    /**
     * Returns the text given to the constructor, which may be null if null was passed.
     */
    String GetStatusIndicatorText() {
        return m_StatusIndicatorText;
    }
}
