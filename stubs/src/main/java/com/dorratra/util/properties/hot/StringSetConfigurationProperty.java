/* Plain stand-in of the APM agent's API (not its code): a hot property holding a comma separated set of strings. */
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.LinkedHashSet;
import java.util.Set;

public class StringSetConfigurationProperty extends ConfigurationProperty {

    public StringSetConfigurationProperty(String key, IModuleFeedbackChannel feedback, Module module,
            IStringLocalizer localizer) {
        super(key, null);
    }

    protected Object convert(String text) {
        Set<String> values = new LinkedHashSet<String>();
        for (String value : text.split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }
}
