package com.dorratra.soaextension.tibcobw;

import java.util.Arrays;

import standin.StandInAgent;

/**
 * The start of the web services and EMS/JMS of 006 and 007: the stand-in agent loads tibcobw006.pbd and
 * the web-service directives named by the argument: tibcobw006-webservices.pbd (006, the default),
 * tibcobw007-webservices.pbd (007, classic) or tibcobw007-webservices-hc2.pbd (007, hc2). Then a SOAP service
 * of the namespace given as second argument (urn:orders by default) serves two operations (one sends a
 * fault back); a process calls a service over HTTP and over JMS (the JMS call fails with a SOAP fault, a
 * later one with a plain error); a process hands a request, whose input is the third argument (by default
 * one with a session id), to the thread that runs it; a producer sends a message through its EMS session
 * and a process starter receives one. It prints what the agent recorded.
 */
public class WebServicesStart {

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = WebServiceCalls.startAgent("tibcobw006.pbd",
                args.length == 0 ? "tibcobw006-webservices.pbd" : args[0]);
        String namespace = args.length > 1 ? args[1] : "urn:orders";
        WebServiceCalls.serve(agent, namespace, "placeOrder", false, null);
        WebServiceCalls.serve(agent, namespace, "cancelOrder", true, "Order 42 is unknown");
        WebServiceCalls.callService(agent, WebServiceCalls.httpRequestor("urn:quotes", WebServiceCalls.kQuoteService,
                "getQuote"), "", null);
        WebServiceCalls.callService(agent, WebServiceCalls.jmsRequestor("urn:stock", WebServiceCalls.kQuoteQueue,
                "reserve"), "", WebServiceCalls.fault("Out of stock"));
        WebServiceCalls.callService(agent, WebServiceCalls.jmsRequestor("urn:stock", WebServiceCalls.kQuoteQueue,
                "reserve"), "", WebServiceCalls.error("connection lost"));
        String[] handOff = WebServiceCalls.handOff(agent, args.length > 2 ? args[2]
                : "ABCDEFGHIJ|42 http://ws-host:9090/WSAP1/getQuote");
        String producing = WebServiceCalls.send(agent, "tcp://ems-host:7222", "orders");
        WebServiceCalls.receive(agent, "orders");
        System.out.print(agent.report());
        System.out.println("Request hand-off (process transaction id, field map made, field map carried, request "
                + "thread's id, its trace parameters): " + Arrays.toString(handOff));
        System.out.println("Blame stack while the producer sent: " + producing);
    }
}
