/* Plain stand-in of TIBCO EMS (not its code): a session on a connection, which sends the messages of its producers. */
package com.tibco.tibjms;

public class TibjmsxSessionImp {

    private final TibjmsConnection connection;

    public TibjmsxSessionImp(TibjmsConnection sessionConnection) {
        connection = sessionConnection;
    }
}
