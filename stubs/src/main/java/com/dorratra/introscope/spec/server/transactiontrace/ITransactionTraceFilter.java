/* Plain stand-in of the APM agent's API (not its code): a transaction trace filter. */
package com.dorratra.introscope.spec.server.transactiontrace;

public interface ITransactionTraceFilter {
}
