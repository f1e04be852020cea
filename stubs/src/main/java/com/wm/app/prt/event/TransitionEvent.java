/* Plain stand-in of webMethods Integration Server (not its code): a transition between process steps, with its pipe. */
package com.wm.app.prt.event;

import com.wm.data.IData;

public class TransitionEvent {

    private final IData fPipe;

    public TransitionEvent(IData pipe) {
        fPipe = pipe;
    }

    public TransitionEvent asTransitionEvent() {
        return this;
    }

    public IData getPipe() {
        return fPipe;
    }
}
