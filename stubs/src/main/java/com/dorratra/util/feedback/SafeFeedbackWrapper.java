/*
 * Plain stand-in of the APM agent's API (not its code): a log that passes on at most a given number of
 * warnings and errors, then tells doOnMaxError once and drops the rest.
 */
package com.dorratra.util.feedback;

import com.dorratra.util.adt.IGuaranteedCounter;

public abstract class SafeFeedbackWrapper implements IModuleFeedbackChannel {

    private final IModuleFeedbackChannel fFeedback;
    private final IGuaranteedCounter fCounter;
    private final int fMaxErrors;

    public SafeFeedbackWrapper(IModuleFeedbackChannel feedback, IGuaranteedCounter counter, int maxErrors) {
        fFeedback = feedback;
        fCounter = counter;
        fMaxErrors = maxErrors;
    }

    public abstract void doOnMaxError(int maxReportedErrors);

    public void log(SeverityLevel level, Module module, String message, Throwable t) {
        if (level == SeverityLevel.ERROR || level == SeverityLevel.WARN) {
            int count = fCounter.next();
            if (count > fMaxErrors) {
                if (count == fMaxErrors + 1) {
                    doOnMaxError(fMaxErrors);
                }
                return;
            }
        }
        fFeedback.log(level, module, message, t);
    }

    public void setLevel(SeverityLevel level, Module module) {
        fFeedback.setLevel(level, module);
    }

    public SeverityLevel getLevel(Module module) {
        return fFeedback.getLevel(module);
    }

    public String getApplicationName() {
        return fFeedback.getApplicationName();
    }

    public String getModuleName() {
        return fFeedback.getModuleName();
    }

    public boolean isDebugEnabled() {
        return fFeedback.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return fFeedback.isTraceEnabled();
    }
}
