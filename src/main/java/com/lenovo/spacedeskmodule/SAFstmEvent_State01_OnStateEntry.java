/*
 * Entering state 01 does nothing, since OnStateEntry has an empty body.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

public class SAFstmEvent_State01_OnStateEntry extends SAFstmStateEntryHandler {
    public void OnStateEntry(SAFstmEventParameters fstmEventParameters, SA_FSTM_STATE fstmState, SA_FSTM_EVENT fstmEvent) {
    }
}
