/* Plain stand-in of webMethods Integration Server (not its code): a pipeline document. */
package com.wm.data;

public interface IData {
}
