/* Plain stand-in of the APM agent's API (not its code): the agent's version, here the stand-in's own. */
package com.dorratra.introscope.install;

import com.dorratra.util.text.IStringLocalizer;

public class IntroscopeVersion {

    private static final String kRelease = "1.0";

    public IntroscopeVersion(IStringLocalizer localizer) {
    }

    public String IVersion_getReleaseAndBuildString(IStringLocalizer localizer) {
        return kRelease + " (" + localizer.IStringLocalizer_getLocalizedString("stand-in agent") + ")";
    }
}
