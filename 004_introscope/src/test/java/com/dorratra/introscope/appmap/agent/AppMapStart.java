package com.dorratra.introscope.appmap.agent;

import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import standin.StandInAgent;

/**
 * The start: the stand-in agent loads appmap.pbd (or the file given with -Dpbd) and 004's service
 * with the map enabled, runs a servlet call of the application given as first argument (its context
 * path) that runs a query, lets the heartbeats run for a minute and prints what the agent recorded
 * and what reached the enterprise manager.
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

    /** A servlet call of the application whose body runs a query. */
    static Object servletWithQuery(final StandInAgent agent, String contextPath) throws Throwable {
        return servlet(agent, request(contextPath, contextPath + "/orders"), () -> query(agent));
    }

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = StandInAgent.start(profile(), System.getProperty("pbd", "appmap.pbd"));
        servletWithQuery(agent, args.length > 0 ? args[0] : "/orders");
        for (int second = 0; second < 60; second++) {
            agent.tick(1000);
        }
        System.out.print(agent.report());
    }
}
