/* Plain stand-in of webMethods Integration Server (not its code): a document whose values a handler reads with get(key). */
package webmethods.data;

import com.wm.data.ISMemDataImpl;
import com.wm.data.ValuesEmulator;

public class Values extends ISMemDataImpl {

    public Object get(String key) {
        return ValuesEmulator.get(this, key);
    }
}
