/*
 * PCFStart runs in a child JVM with the same classpath, so PCFService reads CF_INSTANCE_INDEX and
 * the VCAP variable from a real environment. The printed report is then checked for the container
 * index metric, the application name, the number of trace post processors and the tags on each
 * trace node. A third test builds the listener directly and feeds it two-node traces to see which
 * node gets which tag.
 */
package com.dorratra.introscope.ext.agent.pcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** PCFService as the agent starts it; the environment it reads is set on a child JVM running the start. */
class PCFServiceTest {

    /**
     * kCor is the third key in PCFStart's tag list, the cor tag.
     */
    static final String kCor = PCFStart.kTags[2];

    static String start(String index, String vcap) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", System.getProperty("java.class.path"), PCFStart.class.getName());
        Map<String, String> env = builder.environment();
        // Both variables are removed first so values from the test's own environment cannot reach
        // the child. They are set again only when index is non-null, so vcap is ignored when index
        // is null.
        env.remove(PCFConstants.CF_INSTANCE_INDEX);
        env.remove(PCFConstants.CF_VCAP);
        if (index != null) {
            env.put(PCFConstants.CF_INSTANCE_INDEX, index);
            env.put(PCFConstants.CF_VCAP, vcap);
        }
        Process process = builder.redirectErrorStream(true).start();
        // The "\A" delimiter makes next() return the whole output as one token, read before
        // waitFor so the child cannot stall on a full pipe. With empty output, next() throws
        // NoSuchElementException.
        String out = new Scanner(process.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        // The child must exit with 0, and its output becomes the failure message.
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    @Test
    void containerIndexAndTraceTagsInsideAContainerOnly() throws Exception {
        String out = start("2", "{\"application_id\":\"ab12\",\"application_name\":\"shop\",\"space_name\":\"dev\"}");
        assertTrue(out.contains("Host:Container Index = 2 (FluctuatingCounter)"), out);
        // The newline join requires the processor count to follow the name line directly, with
        // exactly one processor once the name shop is known.
        assertTrue(out.contains("Application name: shop\nTrace event post processors: 1"), out);
        assertTrue(out.contains("Trace root: TTPlugin.globalAttribute.CloudFoundry_Container_Index = ab12:shop:2"), out);
        assertTrue(out.contains("Trace servlet: " + kCor + " = ab12:shop:2"), out);
        assertFalse(out.contains("Trace child"), out);

        out = start(null, null);
        // Without the variables the report lists empty Metrics and Log sections, a null
        // application name and no processors.
        assertTrue(out.contains("Metrics:\nLog:\nApplication name: null\nTrace event post processors: 0"), out);
        assertFalse(out.contains("Trace root"), out);
    }

    @Test
    void withoutTheApplicationNameTheIndexIsStillReportedButNoListener() throws Exception {
        // A VCAP with no application_name still reports index 3, but no post processor is
        // registered.
        String out = start("3", "{\"application_id\":\"ab12\"}");
        assertTrue(out.contains("Host:Container Index = 3 (FluctuatingCounter)"), out);
        assertTrue(out.contains("Trace event post processors: 0"), out);
    }

    @Test
    void urlWalkTagsTheRootWhenItHasTheUrlAndNoNodeWithoutOne() throws Exception {
        // The listener is given id ab12, name shop and index 2, which the tags join with colons as
        // "ab12:shop:2".
        PCFService.CloudFoundryTraceEventListerner listener = new PCFService.CloudFoundryTraceEventListerner(
                StandInAgent.start(new Properties()), "ab12", "shop", 2);
        TransactionComponentData child = new TransactionComponentData();
        TransactionComponentData root = new TransactionComponentData(child);
        root.setParameterValue("URL", "/shop");
        // The root carries a URL, so it gets the cor tag, while its child gets no container index
        // tag.
        listener.noticeEvent(root);
        assertEquals("ab12:shop:2", root.getParameterValue(kCor));
        assertNull(child.getParameterValue(PCFConstants.TCD_ATTRIBUTE_CF_CONTAINER_INDEX));

        child = new TransactionComponentData();
        root = new TransactionComponentData(child);
        // A root without a URL gets the container index tag instead, and neither node gets the cor
        // tag.
        listener.noticeEvent(root);
        assertEquals("ab12:shop:2", root.getParameterValue(PCFConstants.TCD_ATTRIBUTE_CF_CONTAINER_INDEX));
        assertNull(root.getParameterValue(kCor));
        assertNull(child.getParameterValue(kCor));
    }
}
