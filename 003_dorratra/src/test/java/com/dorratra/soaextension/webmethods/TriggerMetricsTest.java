/*
 * Runs triggers through WebMethodsStart.trigger on a classic agent, then on hc2 with the trigger
 * clamp set to 2 and the front-end trigger clamp set to 1, and reads each trigger's Responses
 * metric. A name splits at its colon into path segments, so orders:shipped becomes
 * Triggers|orders|shipped.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/**
 * Triggers are blamed under their name, clamped on hc2; subscription triggers are front ends too, under
 * their folder, with their own clamp and their errors. The clamps are one per JVM: this is the only test
 * that runs triggers on hc2.
 */
class TriggerMetricsTest {

    static final String kResponses = ":Responses Per Interval";

    static void triggers(StandInAgent agent, String... names) throws Throwable {
        for (String name : names) {
            WebMethodsStart.trigger(agent, name, () -> null);
        }
    }

    @Test
    void triggersAreNamedAndClampedAndSubscriptionTriggersAreFrontEnds() throws Throwable {
        StandInAgent classic = StandInAgent.start(WebMethodsStart.profile(), "webmethods-classic.pbd");
        // Classic sets no clamp here, so the third distinct name still gets its own metric.
        triggers(classic, "orders:created", "orders:paid", "orders:shipped");
        assertEquals(Long.valueOf(1), classic.IAgent_getDataAccumulatorFactory()
                .getValue("WebMethods|Triggers|orders|shipped" + kResponses), classic.report());

        Properties profile = WebMethodsStart.profile();
        profile.setProperty("introscope.agent.webmethods.trigger.clamp", "2");
        profile.setProperty("introscope.agent.webmethods.frontend.trigger.clamp", "1");
        final StandInAgent hc2 = StandInAgent.start(profile, "webmethods.pbd");
        // With a clamp of 2, created and paid take the two slots and shipped falls into default,
        // which counts 1. The repeated created still reaches its own metric, which counts 2.
        triggers(hc2, "orders:created", "orders:paid", "orders:shipped", "orders:created");
        DataAccumulatorFactory metrics = hc2.IAgent_getDataAccumulatorFactory();
        assertEquals(Long.valueOf(2), metrics.getValue("WebMethods|Triggers|orders|created" + kResponses), hc2.report());
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Triggers|orders|paid" + kResponses));
        assertNull(metrics.getValue("WebMethods|Triggers|orders|shipped" + kResponses));
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Triggers|default" + kResponses));
        // None of these names is a subscription trigger, so the subscription front-end default
        // stays absent.
        assertNull(metrics.getValue("WebMethods|Subscription Triggers|default" + kResponses));

        // The first subscription trigger takes the single front-end slot under its folder, shop.
        // Its failure reaches the caller and counts as an error there, and audit then falls into
        // the subscription default.
        assertThrows(IllegalStateException.class, () -> WebMethodsStart.trigger(hc2, "shop:subscriptionTrigger", () -> {
            throw new IllegalStateException("bad document");
        }));
        triggers(hc2, "audit:subscriptionTrigger");
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Subscription Triggers|shop" + kResponses), hc2.report());
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Subscription Triggers|shop:Errors Per Interval"));
        assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Subscription Triggers|default" + kResponses));
    }
}
