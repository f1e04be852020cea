/* Plain stand-in of TIBCO Hawk (not its code): the parameters of a microagent method call or result. */
package COM.TIBCO.hawk.ami;

import java.util.ArrayList;
import java.util.List;

public class AmiParameterList {

    private final List<AmiParameter> parameters = new ArrayList<AmiParameter>();

    public void add(AmiParameter parameter) {
        parameters.add(parameter);
    }

    public int size() {
        return parameters.size();
    }

    public AmiParameter getParameter(int index) {
        return parameters.get(index);
    }
}
