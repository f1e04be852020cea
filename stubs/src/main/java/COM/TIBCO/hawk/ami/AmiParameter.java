/* Plain stand-in of TIBCO Hawk (not its code): a named value that a microagent method takes or answers. */
package COM.TIBCO.hawk.ami;

public class AmiParameter {

    private final String fName;
    private final Object fValue;

    public AmiParameter(String name, String description, Object value) {
        fName = name;
        fValue = value;
    }

    public String getName() {
        return fName;
    }

    public Object getValue() {
        return fValue;
    }
}
