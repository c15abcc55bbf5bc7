package com.lenovo.spacedeskmodule;

import com.talraro.unitelavie.PcProcess;

import java.io.IOException;
import java.util.Arrays;

/**
 * The display server stand-in (stubs/display) run in the PC's network namespace of stubs/lan.sh,
 * whose name and address the run gives as -Dlan.pc.namespace and -Dlan.pc.address.
 */
class DisplayServerProcess extends PcProcess {

    DisplayServerProcess(String... options) throws IOException {
        super("displaystandin.DisplayStandIn", Arrays.asList(options));
    }
}
