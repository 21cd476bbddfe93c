// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.utils;

/**
 * The client's connection to the server.
 */
public interface I_IBISClientInterface {

    /**
     * Hands the saved module properties to the server-side plug-in registered under pluginName.
     */
    void testConnection(String user, String pluginName, String properties) throws InubitException;
}
