// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.plugins;

import java.net.URI;

public class IBISBaseConnector {

    /**
     * The host part of a server name ("mail.example.com:993") or of a URL ("https://mail.example.com/x").
     */
    public static String getHostName(String serverName) {
        if (serverName.contains("://")) {
            return URI.create(serverName).getHost();
        }
        return serverName.split("[:/]")[0];
    }
}
