/* Plain stand-in of the APM agent's API (not its code): hears the agent's name change. */
package com.dorratra.util;

public interface INameChangeListener {

    void INameChangeListener_nameChanged(String newName);
}
