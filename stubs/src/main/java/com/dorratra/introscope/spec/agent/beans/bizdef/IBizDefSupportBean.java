/* Plain stand-in of the APM agent's API (not its code): finds the business transaction component of a call. */
package com.dorratra.introscope.spec.agent.beans.bizdef;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;

public interface IBizDefSupportBean {

    IBizTrx getBusinessTransactionComponent(InvocationData data, boolean isStartTrace);
}
