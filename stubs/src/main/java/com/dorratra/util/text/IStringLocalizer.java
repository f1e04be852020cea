/* Plain stand-in of the APM agent's API (not the agent's code): looks up display texts by key. */
package com.dorratra.util.text;

public interface IStringLocalizer {

    String IStringLocalizer_getLocalizedString(String key);
}
