/* Plain stand-in of webMethods Integration Server (not its code): a business-document event with its attributes. */
package com.wm.app.prt.event;

import com.wm.data.IData;

public class BizDocEvent {

    private final IData fAttribs;

    public BizDocEvent(IData attribs) {
        fAttribs = attribs;
    }

    public BizDocEvent asBizDocEvent() {
        return this;
    }

    public IData getAttribs() {
        return fAttribs;
    }
}
