/* Plain stand-in of the APM agent's API (not the agent's code): a hot integer property. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public class IntegerConfigurationProperty extends ConfigurationProperty {

    public IntegerConfigurationProperty(String key, int defaultValue, String description, String unit,
            boolean hot, boolean visible, IModuleFeedbackChannel feedback, Module module,
            IStringLocalizer localizer) {
        super(key, Integer.valueOf(defaultValue));
    }

    protected Object convert(String text) {
        return Integer.valueOf(text.trim());
    }
}
