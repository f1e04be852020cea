/*
 * Builds a JSON description of the running agent as a one-vertex graph and posts it to the
 * connected server over HTTP, at most once per thirty-minute interval. setAgent supplies the agent
 * that every step reads from, and no report is made until it is set. reportEnvironmentInformation
 * is the entry point; it wraps the inner builder so that any failure is only logged. The payload
 * carries the agent's version, JVM and OS details, the JVM arguments that are not property
 * definitions, and the addresses of active network interfaces, with formatMac rendering their
 * hardware addresses.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.runtime.java.environment.EnvironmentStatisticsHandler;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.dorratra.util.text.IStringLocalizer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class AgentInformationReporter
{
    /**
     * Volatile so that an agent set by one thread is visible to the thread that reports; null
     * disables reporting.
     */
    private volatile IAgent agent;
    /**
     * Time of the last attempt in epoch milliseconds; starting at 0 lets the first qualifying call
     * report at once.
     */
    private long lastReport = 0;
    /**
     * Thirty minutes: 30 * 60 * 1000 = 1,800,000 ms between reports.
     */
    private static final int REPORT_INTERVAL = 30 * 60 * 1000;

    /**
     * Never throws: any exception from building or sending the report is passed to the agent's
     * module feedback as an error, or dropped when no agent is set.
     */
    void reportEnvironmentInformation()
    {
        try
        {
            reportEnvironmentInformationInner();
        }
        catch (Exception e)
        {
            if (agent != null)
            {
                agent.IAgent_getModuleFeedback().error(e);
            }
        }
    }

    private void reportEnvironmentInformationInner() throws IOException, AgentNotAvailableException
    {
        // Every condition must hold: an agent, the server connection feature enabled, a connection
        // manager with a connected server, and more than the interval elapsed. Math.abs also
        // counts a clock that moved backwards by over thirty minutes as elapsed.
        if (agent != null && agent.IAgent_isIsengardEnabled() && agent.IAgent_getIsengardServerConnection() != null &&
                agent.IAgent_getIsengardServerConnection().getConnectedServer() != null &&
                Math.abs(System.currentTimeMillis() - lastReport) > REPORT_INTERVAL)
        {
            // Stamped before building and sending, so a failed attempt still waits a full interval
            // before the next one.
            lastReport = System.currentTimeMillis();

            JsonGenerator jg = new JsonGenerator();
            jg.writeStartObject();
            jg.writeStringField("layer", "APM_INFRASTRUCTURE");
            jg.writeFieldName("graph");
            // The document is {layer, graph: {vertices: [agent], edges: []}}; each start call
            // below is matched by an end call further down, in reverse order.
            jg.writeStartObject(); // start graph{}
            jg.writeFieldName("vertices");
            jg.writeStartArray(); // start vertices[]
            jg.writeStartObject(); // start element{}
            String[] agentTriplet = agent.IAgent_getHostProcessAgentTriplet();
            // Joins the host, process and agent names with "|", e.g. {"h","p","a"} gives the id
            // "AGENT:h|p|a"; the triplet must have at least three entries.
            String qualifiedAgent = agentTriplet[0] + "|" + agentTriplet[1] + "|" + agentTriplet[2];
            jg.writeStringField("id", "AGENT:" +  qualifiedAgent);
            jg.writeFieldName("attributes");
            jg.writeStartObject(); // start attributes{}

            IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
            IntroscopeVersion version = new IntroscopeVersion(localizer);
            jg.writeStringField("version", version.IVersion_getReleaseAndBuildString(localizer));
            jg.writeStringField("type", "AGENT");
            jg.writeStringField("name", qualifiedAgent);
            jg.writeStringField("agentType", "java");
            jg.writeStringField("osName", EnvironmentStatisticsHandler.getOsName());
            jg.writeStringField("vmVendor", EnvironmentStatisticsHandler.getVmVendor());
            jg.writeStringField("vmVersion", EnvironmentStatisticsHandler.getVmVersion());
            jg.writeStringField("TTPlugin.sourceID", "agent");
            // Maximum heap the JVM will try to use, in bytes, as reported by Runtime.
            jg.writeLongField("maxMemory", Runtime.getRuntime().maxMemory());

            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            if (runtimeMxBean != null)
            {
                List<String> arguments = runtimeMxBean.getInputArguments();
                // The jvmOpts array is written only when both the runtime bean and its argument
                // list exist.
                if (arguments != null)
                {
                    jg.writeFieldName("jvmOpts");
                    jg.writeStartArray(); // start jvmOpts[]
                    for (String argument : arguments)
                    {
                        // Arguments starting with "-D" define system properties and are left out,
                        // as are null entries; e.g. "-Xmx512m" is kept and "-Dfoo=bar" is dropped.
                        if (argument != null && !argument.startsWith("-D"))
                        {
                            jg.writeString(argument);
                        }
                    }
                    jg.writeEndArray(); // end jvmOpts[]
                }
            }

            try
            {
                jg.writeFieldName("networkInterfaces");
                jg.writeStartArray(); // start networkInterfaces[]
                for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                        interfaces.hasMoreElements();)
                {
                    NetworkInterface ni = interfaces.nextElement();
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    // Interfaces that are down are skipped entirely.
                    if (!ni.isUp())
                    {
                        continue;
                    }
                    List<InetAddress> addresses2 = new ArrayList<InetAddress>();
                    if (addresses != null)
                    {
                        while (addresses.hasMoreElements())
                        {
                            InetAddress address = addresses.nextElement();
                            // Loopback addresses and addresses with no textual form are excluded.
                            if (address.isLoopbackAddress() || address.getHostAddress() == null || address.getHostAddress().isEmpty())
                            {
                                continue;
                            }
                            addresses2.add(address);
                        }
                    }
                    // An interface is written only if it kept at least one address, so
                    // loopback-only interfaces produce no entry.
                    if (!addresses2.isEmpty())
                    {
                        byte[] hardwareAddress = ni.getHardwareAddress();
                        jg.writeStartObject(); // start interface{}
                        jg.writeFieldName("inet");
                        jg.writeStartArray(); // start inet[]
                        for (InetAddress address : addresses2)
                        {
                            jg.writeStartObject(); // start address{}
                            String hostAddress = address.getHostAddress();
                            // Drops the scope suffix of IPv6 addresses, e.g. "fe80::1%eth0"
                            // becomes "fe80::1".
                            if (hostAddress.contains("%"))
                            {
                                hostAddress = hostAddress.substring(0, hostAddress.indexOf("%"));
                            }
                            jg.writeStringField("addr", hostAddress);
                            // getCanonicalHostName may perform a reverse DNS lookup, and it
                            // returns the textual address when no name can be resolved.
                            jg.writeStringField("host", address.getCanonicalHostName());
                            jg.writeEndObject(); // end address{}
                        }
                        jg.writeEndArray(); //end inet[]
                        if (hardwareAddress != null)
                        {
                            String mac = formatMac(hardwareAddress);
                            // An empty hardware address formats to "", and the mac field is then
                            // omitted.
                            if (!mac.isEmpty())
                            {
                                jg.writeStringField("mac", mac);
                            }
                        }
                        jg.writeEndObject(); //End interface {}
                    }
                }
            }
            catch (SocketException e)
            {
                // A failure to list interfaces is only traced; the report still goes out with
                // whatever interfaces were written before it.
                if (agent.IAgent_getModuleFeedback().isTraceEnabled())
                {
                    agent.IAgent_getModuleFeedback().trace("Unable to get list of network interfaces");
                }
            }
            finally
            {
                // Closing the array in finally keeps the JSON nesting balanced even when listing
                // fails partway.
                jg.writeEndArray(); // end networkInterfaces[]
            }

            jg.writeEndObject(); // end attributes{}
            jg.writeEndObject(); // end element{}
            jg.writeEndArray(); // end vertices[]
            jg.writeFieldName("edges");
            jg.writeStartArray(); // start edges[]
            // The edges array is written empty; only the agent vertex is reported.
            jg.writeEndArray(); // end edges[]
            jg.writeEndObject(); // end graph{}
            jg.writeEndObject(); // end {}

            try
            {
                // Posts the JSON to the graph store path through the connected server's post
                // office.
                RemoteHttpResponse ret = new RemoteHttpCallClient(agent.IAgent_getIsengardServerConnection().getConnectedServer().
                        getPostOffice()).doPost("/apm/appmap/ats/graph/store", jg.toString(), null);
                // Integer division by 100 keeps the status class: 200 or 204 give 2 and count as
                // success, while 404 gives 4 and is logged with its reason and body.
                if (ret.getHttpCode() / 100 != 2)
                {
                    agent.IAgent_getModuleFeedback().error("Unexpected respond from topology store: " +
                            ret.getHttpCode() + " " + ret.getReasonPhrase() + " Body:" +
                            (ret.getResponseBody() == null ? null : new String(ret.getResponseBody())));
                }
                else
                {
                    agent.IAgent_getModuleFeedback().info("Agent attributes sent to EM successfully");
                }
            }
            catch (Exception e)
            {
                // Send failures are logged here rather than propagated, and the interval stamp set
                // earlier stays in effect.
                agent.IAgent_getModuleFeedback().error(e);
            }
        }
    }

    /**
     * Formats each byte as two lowercase hex digits joined by colons, with negative bytes printed
     * unsigned, e.g. {0x00, 0x1A, (byte) 0xFF} gives "00:1a:ff". The capacity of 18 covers a
     * six-byte address, which takes 17 characters.
     */
    public static String formatMac(final byte[] hardwareAddress)
    {
        final StringBuilder sb = new StringBuilder(18);
        for (byte b : hardwareAddress)
        {
            if (sb.length() > 0)
            {
                sb.append(':');
            }
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Until this is called with a non-null agent, reportEnvironmentInformation does nothing.
     */
    public void setAgent(IAgent agent)
    {
        this.agent = agent;
    }
}
