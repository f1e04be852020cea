/* Plain stand-in of webMethods Integration Server (not its code): a published document that starts a process step. */
package com.wm.app.prt.event;

import com.wm.data.IData;

public class PublishedDocEvent {

    private final IData fContent;

    public PublishedDocEvent(IData content) {
        fContent = content;
    }

    public PublishedDocEvent asPublishedDocEvent() {
        return this;
    }

    public IData getContent() {
        return fContent;
    }
}
