/* Plain stand-in of TIBCO Hawk (not its code): the parameters a microagent method takes or answers, in order. */
package COM.TIBCO.hawk.ami;

import java.util.ArrayList;
import java.util.List;

public class AmiParameterList {

    private final List<AmiParameter> fParameters = new ArrayList<AmiParameter>();

    public void add(AmiParameter parameter) {
        fParameters.add(parameter);
    }

    public int size() {
        return fParameters.size();
    }

    public AmiParameter getParameter(int index) {
        return fParameters.get(index);
    }
}
