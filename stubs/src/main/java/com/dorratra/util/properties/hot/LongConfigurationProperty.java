/* Plain stand-in of the APM agent's API (not its code): a hot long property. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public class LongConfigurationProperty extends ConfigurationProperty {

    public LongConfigurationProperty(String key, long defaultValue, IModuleFeedbackChannel feedback, Module module,
            IStringLocalizer localizer) {
        super(key, Long.valueOf(defaultValue));
    }

    protected Object convert(String text) {
        return Long.valueOf(text.trim());
    }
}
