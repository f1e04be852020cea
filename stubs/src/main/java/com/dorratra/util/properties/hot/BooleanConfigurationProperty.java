/* Plain stand-in of the APM agent's API (not the agent's code): a hot true/false property. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public class BooleanConfigurationProperty extends ConfigurationProperty {

    public BooleanConfigurationProperty(String key, Boolean defaultValue, String description, boolean hot,
            boolean visible, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer) {
        super(key, defaultValue);
    }

    public BooleanConfigurationProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback,
            Module module, IStringLocalizer localizer) {
        super(key, Boolean.valueOf(defaultValue));
    }

    protected Object convert(String text) {
        return Boolean.valueOf(text.trim());
    }
}
