/* Plain stand-in of the APM agent's API (not the agent's code): the agent's version, from its texts. */
package com.dorratra.introscope.install;

import com.dorratra.util.text.IStringLocalizer;

public class IntroscopeVersion {

    public IntroscopeVersion(IStringLocalizer localizer) {
    }

    public String IVersion_getReleaseAndBuildString(IStringLocalizer localizer) {
        return "Release " + localizer.IStringLocalizer_getLocalizedString("IntroscopeVersion.release")
                + " (Build " + localizer.IStringLocalizer_getLocalizedString("IntroscopeVersion.build") + ")";
    }
}
