/* Plain stand-in of TIBCO BusinessWorks (not its code): the SOAP engine's service configurations by URL. */
package com.tibco.bw.soap.share.reqrep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapEngineConfig {

    private final Map<String, List<Object>> urlToServiceConfigListMap = new LinkedHashMap<String, List<Object>>();

    public SoapEngineConfig(String... urls) {
        for (String url : urls) {
            urlToServiceConfigListMap.put(url, new ArrayList<Object>());
        }
    }
}
