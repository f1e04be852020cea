package com.dorratra.introscope.soa.ttracefilters.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.powerpack.webservices.WebServicesStart;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import standin.TraceSession;

/** The SOA parameter filter as a trace session uses it: created with its parameters, handed traces. */
class SoaTransactionTraceFilterTest {

    @Test
    void equalsContainsAndNotExistsDecideOverATrace() {
        String[][] table = {
            // field, operation, value, case flag (0 ignores case), collected
            {"Sender", "0", "myapps_seoul", "0", "true"},
            {"Sender", "0", "myapps_seoul", "1", "false"},
            {"Sender", "0", "MyApps_Seoul", "1", "true"},
            {"operation", "3", "ORDER", "0", "true"},
            {"operation", "3", "ORDER", "1", "false"},
            {"Receiver", "7", "", "1", "false"},
            {"Priority", "7", "", "0", "true"},
        };
        for (String[] row : table) {
            assertEquals(Boolean.valueOf(row[4]),
                    Boolean.valueOf(TraceSession.collects(WebServicesStart.soaFilter(row), WebServicesStart.trace())),
                    Arrays.toString(row));
        }
    }

    /** A negation is decided against by one matching node; numbers compare only when all digits. */
    @Test
    void negationsAndNumbersPerNode() {
        SoaTransactionTraceFilter notEquals = WebServicesStart.soaFilter("Sender", "5", "abc", "0");
        assertEquals(Boolean.FALSE, notEquals.shouldCollectHead(Collections.singletonMap("Sender", "ABC")));
        assertNull(notEquals.shouldCollectHead(Collections.singletonMap("Sender", "xyz")));
        assertTrue(notEquals.shouldCollectFinal());

        SoaTransactionTraceFilter greater = WebServicesStart.soaFilter("Count", "8", "10", "1");
        assertEquals(Boolean.TRUE, greater.shouldCollectHead(Collections.singletonMap("Count", "11")));
        assertNull(greater.shouldCollectHead(Collections.singletonMap("Count", "-11")));
        assertFalse(greater.shouldCollectFinal());
    }

    /** An empty numeric field is not a number: the comparison is false, as for any non-digit field. */
    @Test
    void emptyNumericFieldDoesNotFailTheFilter() {
        SoaTransactionTraceFilter greater = WebServicesStart.soaFilter("Count", "8", "10", "1");
        assertNull(greater.shouldCollectHead(Collections.singletonMap("Count", "")));
        assertFalse(greater.shouldCollect(Collections.singletonMap("Count", "")));
    }
}
