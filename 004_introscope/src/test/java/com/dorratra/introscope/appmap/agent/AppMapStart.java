package com.dorratra.introscope.appmap.agent;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import standin.StandInAgent;

/**
 * The start: the stand-in agent loads appmap.pbd (or the file given with -Dpbd) and 004's service
 * with the map enabled (agent properties given as -Dintroscope.agent... and -Dbizdef... go to the
 * profile; -Daging sets the manager's aging answer). The manager refuses what the map sends until the
 * map turns off, then takes it again once the map is back. Each argument (a context path, or a request
 * URI with one ?name=value that the servlet reads) gets a servlet call that runs a query; the first one
 * also writes to a client socket, its server side, a socket channel and an unconnected datagram. A
 * message listener runs a query, and the first call's outgoing values arrive with a call of the second
 * application. The heartbeats run for a minute, the manager goes away for half a minute and comes
 * back, and it prints what the agent recorded and what reached the enterprise manager.
 */
public class AppMapStart {

    static final String kServlet = "javax.servlet.http.HttpServlet";
    static final String kService = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

    /** A servlet of the monitored application. */
    public static class OrdersServlet extends HttpServlet {
    }

    static Properties profile() {
        Properties profile = new Properties();
        profile.setProperty("introscope.agent.appmap.enabled", "true");
        profile.setProperty("introscope.agent.appmap.owners.enabled", "Application,BusinessTransactionComponent");
        profile.setProperty("introscope.agent.appmap.levels.enabled", "Class,MethodClass");
        profile.setProperty("agent.host", "host1");
        profile.setProperty("agent.process", "Tomcat");
        profile.setProperty("agent.name", "Orders");
        return profile;
    }

    /** A request to the application at the context path. */
    static HttpServletRequest request(final String contextPath, final String uri) {
        return (HttpServletRequest) Proxy.newProxyInstance(AppMapStart.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getContextPath".equals(method.getName())
                        ? contextPath : "getRequestURI".equals(method.getName()) ? uri.replaceAll("\\?.*", "")
                        : "getParameter".equals(method.getName()) && uri.contains("?" + args[0] + "=")
                        ? uri.substring(uri.indexOf("?" + args[0] + "=") + args[0].toString().length() + 2) : null);
    }

    /** A servlet call of the request to the URI that runs the body. */
    static Object servlet(StandInAgent agent, HttpServletRequest request, StandInAgent.Body body) throws Throwable {
        return agent.invoke(kServlet, "service", kService, new OrdersServlet(), new Object[] {request, null}, body);
    }

    static Object query(StandInAgent agent) throws Throwable {
        return agent.call("java.sql.Statement", "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;",
                null, new Object[] {"select * from orders"}, null);
    }

    /** The context path of a request URI: its first segment. */
    static String contextPath(String uri) {
        return uri.replaceAll("^(/[^/?]*).*", "$1");
    }

    /** A servlet call of the application whose body runs a query. */
    static Object servletWithQuery(final StandInAgent agent, String contextPath) throws Throwable {
        return servlet(agent, request(contextPath, contextPath + "/orders"), () -> query(agent));
    }

    public static void main(String[] args) throws Throwable {
        Properties profile = profile();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("introscope.agent.") || key.startsWith("bizdef.")) {
                profile.setProperty(key, System.getProperty(key));
            }
        }
        final StandInAgent agent = StandInAgent.start(profile, System.getProperty("pbd", "appmap.pbd"));
        agent.getEnterpriseManager().setAgingGranularity(Long.getLong("aging", 0));
        final String[] paths = args.length > 0 ? args : new String[] {"/orders", "/stock"};

        agent.getEnterpriseManager().setRefusing(true);
        for (int i = 0; i < AppMapService.getMaxConsecutiveErrors(); i++) {
            servletWithQuery(agent, contextPath(paths[0]));
            agent.tick(1000);
        }
        agent.getEnterpriseManager().setRefusing(false);
        // The restart delay that the service took (it keeps its default for a value it refuses).
        java.lang.reflect.Field delay = AppMapService.class.getDeclaredField("fDelayOnRestartAppMap");
        delay.setAccessible(true);
        agent.tick(delay.getInt(null));

        final Map<?, ?>[] out = new Map<?, ?>[1];
        for (int i = 0; i < paths.length; i++) {
            final boolean first = i == 0;
            final String uri = paths[i].matches("/[^/?]*") ? paths[i] + "/orders" : paths[i];
            final HttpServletRequest request = request(contextPath(uri), uri);
            servlet(agent, request, () -> {
                if (uri.contains("?")) {
                    String name = uri.replaceAll(".*\\?|=.*", "");
                    agent.call("javax.servlet.ServletRequest", "getParameter", "(Ljava/lang/String;)Ljava/lang/String;",
                            request, new Object[] {name}, request.getParameter(name));
                }
                if (first) {
                    out[0] = agent.outgoing();
                    connections(agent);
                }
                return query(agent);
            });
        }
        agent.invoke("javax.jms.MessageListener", "onMessage", "(Ljavax/jms/Message;)V", new Object(),
                new Object[] {null}, () -> query(agent));
        if (paths.length > 1) {
            agent.remote((Map<String, Object>) out[0], () -> servletWithQuery(agent, contextPath(paths[1])));
        }
        for (int second = 0; second < 60; second++) {
            agent.tick(1000);
        }
        agent.getEnterpriseManager().setConnected(false);
        agent.tick(30000);
        agent.getEnterpriseManager().setConnected(true);
        agent.tick(30000);
        System.out.print(agent.report());
    }

    /**
     * A client socket to a server the agent knows as listening, the server's side of it, a socket channel
     * to the server and an unconnected datagram to a listening receiver, each writing one byte.
     */
    static void connections(final StandInAgent agent) throws Throwable {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 2, loopback);
                final Socket client = new Socket(loopback, server.getLocalPort());
                final Socket accepted = server.accept();
                final SocketChannel channel = SocketChannel.open(server.getLocalSocketAddress());
                final DatagramChannel receiver = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
                final DatagramChannel sender = DatagramChannel.open()) {
            agent.listening(server);
            agent.listening(receiver);
            for (final Socket socket : new Socket[] {client, accepted}) {
                agent.invoke("java.net.Socket", "getOutputStream", "()Ljava/io/OutputStream;", socket, new Object[0],
                        () -> { socket.getOutputStream().write(1); return null; });
            }
            final ByteBuffer data = ByteBuffer.wrap(new byte[] {1});
            agent.invoke("java.nio.channels.SocketChannel", "write", "(Ljava/nio/ByteBuffer;)I", channel,
                    new Object[] {data}, () -> channel.write(data));
            final ByteBuffer datagram = ByteBuffer.wrap(new byte[] {1});
            agent.invoke("java.nio.channels.DatagramChannel", "send", "(Ljava/nio/ByteBuffer;Ljava/net/SocketAddress;)I", sender,
                    new Object[] {datagram, receiver.getLocalAddress()}, () -> sender.send(datagram, receiver.getLocalAddress()));
        }
    }
}
