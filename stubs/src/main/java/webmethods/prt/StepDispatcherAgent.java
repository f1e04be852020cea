/*
 * Plain stand-in of webMethods Integration Server (not its code): the process runtime's step dispatcher
 * as the business-process tracers read it by reflection (the code names no class for it): the event that
 * triggered the step (evt; the stand-in's steps come without one), the step id (sid), the process model
 * (modelIdentifier), the step's context (ctx: its sid and step definition), the step definition (sdef) and
 * the step's input pipeline (inPipe). A step whose id ends in _End ends a sub-process.
 */
package webmethods.prt;

import com.wm.data.IData;

public class StepDispatcherAgent {

    private Object evt;
    private String sid;
    private ModelIdentifier modelIdentifier;
    private Context ctx;
    private StepDefinition sdef;
    private IData inPipe;

    public StepDispatcherAgent(ModelIdentifier model, String stepId, IData pipeline) {
        sid = stepId;
        modelIdentifier = model;
        sdef = new StepDefinition(stepId.endsWith("_End"));
        ctx = new Context(stepId, sdef);
        inPipe = pipeline;
    }

    /** A process model: its id ("folder/name") and version. */
    public static class ModelIdentifier {

        private final String fId;
        private final String fVersion;

        public ModelIdentifier(String id, String version) {
            fId = id;
            fVersion = version;
        }

        public String getModelId() {
            return fId;
        }

        public String getModelVersion() {
            return fVersion;
        }
    }

    /** The context a step runs in (8.x). */
    public static class Context {

        private final String sid;
        private final StepDefinition stepDef;

        Context(String stepId, StepDefinition definition) {
            sid = stepId;
            stepDef = definition;
        }
    }

    public static class StepDefinition {

        private final boolean fSubEnd;

        StepDefinition(boolean subEnd) {
            fSubEnd = subEnd;
        }

        public boolean isSubEnd() {
            return fSubEnd;
        }

        public Boolean getSubEnd() {
            return Boolean.valueOf(fSubEnd);
        }
    }

    /** What a transition hands on: the step it goes to. */
    public static class TransitionOutput {

        public final String targetStepId;

        public TransitionOutput(String target) {
            targetStepId = target;
        }
    }
}
