package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Adapter services and notifications are blamed under their adapter type, connection and name. */
class AdapterNamesTest {

    @Test
    void adapterServicesAndNotificationsAreNamedByTheirConnection() throws Throwable {
        for (String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
            // An empty pipeline leaves the service's own connection in use. As the expected names
            // show, "shop.db:orders" is recorded as "shop.db_orders" and "shop.db:findOrder" is
            // split at the colon into "shop.db|findOrder".
            WebMethodsStart.adapterService(agent, "JDBCAdapter", "shop.db:orders", "shop.db:findOrder", IDataFactory.create());
            // the pipeline's connection wins over the service's own; a missing type or connection is Unknown...
            IData pipeline = IDataFactory.create();
            ValuesEmulator.put(pipeline, "$connectionName", "shop.db:archive");
            WebMethodsStart.adapterService(agent, "JDBCAdapter", "shop.db:orders", "shop.db:findOrder", pipeline);
            // A null adapter type and an empty connection are recorded as UnknownType and
            // UnknownConnection.
            WebMethodsStart.adapterService(agent, null, "", "shop.db:findOrder", IDataFactory.create());
            WebMethodsStart.adapterNotification(agent, "shop.db:orders", "shop.db:orderInserted");
            for (String name : new String[] {"Adapters|JDBCAdapter|shop.db_orders|shop.db|findOrder",
                    "Adapters|JDBCAdapter|shop.db_archive|shop.db|findOrder",
                    "Adapters|UnknownType|UnknownConnection|shop.db|findOrder",
                    "Adapter Notifications|shop.db_orders|shop.db|orderInserted"}) {
                // Each of the four names must have exactly one response, so no two calls may have
                // been merged under one name. The message carries the directives and the whole
                // report.
                assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory()
                        .getValue("WebMethods|" + name + ":Responses Per Interval"), directives + "\n" + agent.report());
            }
        }
    }

    @Test
    void cachedNamesKeepThePipelinesConnection() throws Throwable {
        for (String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            Properties profile = WebMethodsStart.profile();
            // With the cache on, the second call repeats the first call's type, connection and
            // service and differs only in its pipeline's $connectionName.
            profile.setProperty("names.cache", "true");
            StandInAgent agent = StandInAgent.start(profile, directives);
            WebMethodsStart.adapterService(agent, "JDBCAdapter", "shop.db:orders", "shop.db:findOrder", IDataFactory.create());
            IData pipeline = IDataFactory.create();
            ValuesEmulator.put(pipeline, "$connectionName", "shop.db:archive");
            WebMethodsStart.adapterService(agent, "JDBCAdapter", "shop.db:orders", "shop.db:findOrder", pipeline);
            // The second call must count under shop.db_archive, so a name kept from the first call
            // must not hide the pipeline's connection.
            assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory().getValue(
                    "WebMethods|Adapters|JDBCAdapter|shop.db_archive|shop.db|findOrder:Responses Per Interval"),
                    directives + "\n" + agent.report());
        }
    }
}
