/* Plain stand-in of the APM agent's API (not the agent's code): looks up display texts by key. */
package com.dorratra.util.text;

import java.text.MessageFormat;
import java.util.Locale;

public interface IStringLocalizer {

    String IStringLocalizer_getLocalizedString(String key);

    /** The text for a locale; the stand-in has one language. */
    default String IStringLocalizer_getLocalizedString(Locale locale, String key) {
        return IStringLocalizer_getLocalizedString(key);
    }

    /** The text with {0} replaced by the argument. */
    default String IStringLocalizer_getFormattedLocalizedString(String key, Object argument) {
        return MessageFormat.format(IStringLocalizer_getLocalizedString(key), argument);
    }
}
