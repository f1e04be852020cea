/* Plain stand-in of the APM agent's API (not its code): a hot integer property; a value below 1 gives the default. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public class PositiveIntegerConfigurationProperty extends ConfigurationProperty {

    public PositiveIntegerConfigurationProperty(String key, int defaultValue, IModuleFeedbackChannel feedback,
            Module module, IStringLocalizer localizer) {
        super(key, Integer.valueOf(defaultValue));
    }

    protected Object convert(String text) {
        Integer value = Integer.valueOf(text.trim());
        return value.intValue() > 0 ? value : getDefault();
    }
}
