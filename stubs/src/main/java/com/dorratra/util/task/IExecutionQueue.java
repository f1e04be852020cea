/* Plain stand-in of the APM agent's API (not the agent's code): the agent's queue of tasks. */
package com.dorratra.util.task;

public interface IExecutionQueue {

    void IExecutionQueue_addExecutableItem(ASimpleExecutableItem item);
}
