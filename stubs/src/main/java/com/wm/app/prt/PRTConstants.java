/*
 * Plain stand-in of webMethods Integration Server (not its code): the process runtime's instance actions,
 * by the index that its status calls pass (the stand-in's own order).
 */
package com.wm.app.prt;

public class PRTConstants {

    public static final String[] INST_ACTION = {"START", "FAIL", "CANCEL", "SUSPEND", "RESUME", "RESTART", "COMPLETE"};
}
