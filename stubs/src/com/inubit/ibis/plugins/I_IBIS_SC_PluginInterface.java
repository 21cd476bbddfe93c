// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.plugins;

import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.utils.InubitException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The server side of a plug-in, run as a module.
 */
public interface I_IBIS_SC_PluginInterface {

    void execute(InputStream[] inputStreams, InputStream[] propertyInputMessages, OutputStream[] outputStreams,
                 OutputStream[] propertyOutputMessages) throws InubitException;

    void testConnection(IBISPluginPropertyHandler propertyHandler) throws InubitException;

    String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propHandler);
}
