package com.dorratra.powerpack.webservices.extension.agent.errors;

import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;

/**
 * Flags a SOAP fault of the managed application: it is reported as an error snapshot.
 */
public class SoapFaultSnapshotFeatureFactory {

    /**
     * True when the fault was recorded.
     */
    public static boolean flagErrorInManagedApplication(String message) {
        return ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(message);
    }
}
