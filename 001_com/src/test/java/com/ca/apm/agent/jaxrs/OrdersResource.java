/*
 * A resource with the class path /orders, a GET method under /{id} and a POST method with no path
 * of its own, so metrics show both a joined and a bare path.
 */
package com.ca.apm.agent.jaxrs;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

/** A JAX-RS resource of the monitored application. */
@Path("/orders")
public class OrdersResource {

    @GET
    @Path("/{id}")
    public String get(String id) {
        return "order " + id;
    }

    @POST
    public String create(String order) {
        return "created " + order;
    }
}
