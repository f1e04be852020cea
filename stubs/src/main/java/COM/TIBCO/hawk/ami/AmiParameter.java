/* Plain stand-in of TIBCO Hawk (not its code): a named value passed to or returned by a microagent method. */
package COM.TIBCO.hawk.ami;

public class AmiParameter {

    private final String name;
    private final Object value;

    public AmiParameter(String name, String description, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
