/* Plain stand-in of the APM agent's API (not the agent's code): a task for the agent's queue. */
package com.dorratra.util.task;

public abstract class ASimpleExecutableItem {

    public abstract void IExecutableItem_execute();
}
