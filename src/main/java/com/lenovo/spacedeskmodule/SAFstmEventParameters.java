/*
 * Bundles what an event handler needs: the network client, the display activity and one
 * event-specific value, all set once in the constructor and read through public fields.
 */
package com.lenovo.spacedeskmodule;

// ===============================================================================================
// Finite State Transition Machine - Event parameters
// ===============================================================================================
class SAFstmEventParameters {
    
    public SANetClient      m_NetClient;
    public SAActivityDisplay m_ActivityDisplay;
    /**
     * The type depends on the event, such as a String IP address for connect events; a wrong cast
     * throws ClassCastException in the handler.
     */
    public Object           m_ParamEventSpecific;
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEventParameters(SAActivityDisplay    activityDisplay,
                                 SANetClient          netClient,
                                 Object               paramEventSpecific) {
        // Initialize attributes
        m_ActivityDisplay        = activityDisplay;
        m_NetClient              = netClient;
        m_ParamEventSpecific  = paramEventSpecific;
    }
}
