/* Plain stand-in of the APM agent's API (not the agent's code): the error features' log, the agent's. */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

public class Log {

    private static final Module kModule = new Module("Errors");

    /** Writes to the running agent's log under the module "Errors"; nothing when no agent runs. */
    public static final IModuleFeedbackChannel out = new IModuleFeedbackChannel() {
        private IModuleFeedbackChannel channel() {
            try {
                return AgentShim.getAgent().IAgent_getModuleFeedback();
            } catch (Exception e) {
                return null;
            }
        }

        public void log(SeverityLevel level, Module module, String message, Throwable t) {
            IModuleFeedbackChannel channel = channel();
            if (channel != null) {
                channel.log(level, module == null ? kModule : module, message, t);
            }
        }

        public boolean isLogEnabled(SeverityLevel level, Module module) {
            IModuleFeedbackChannel channel = channel();
            return channel != null && channel.isLogEnabled(level, module == null ? kModule : module);
        }

        public void setLevel(SeverityLevel level, Module module) {
            IModuleFeedbackChannel channel = channel();
            if (channel != null) {
                channel.setLevel(level, module == null ? kModule : module);
            }
        }

        public SeverityLevel getLevel(Module module) {
            IModuleFeedbackChannel channel = channel();
            return channel == null ? null : channel.getLevel(module == null ? kModule : module);
        }

        public String getApplicationName() {
            IModuleFeedbackChannel channel = channel();
            return channel == null ? null : channel.getApplicationName();
        }

        public String getModuleName() {
            return kModule.toString();
        }
    };
}
