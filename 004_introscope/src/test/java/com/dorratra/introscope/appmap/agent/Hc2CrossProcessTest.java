package com.dorratra.introscope.appmap.agent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The hc2 tracers hand on the caller and its owners as the classic ones do. */
class Hc2CrossProcessTest {

    @Test
    void callerAndOwnersCrossToTheCalledProcess() throws Throwable {
        List<String> edges = new ArrayList<String>();
        CrossProcessTest.assertMapped(CrossProcessTest.callOut("appmap-hc2.pbd", edges), edges);
    }
}
