// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.common;

import com.inubit.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.utils.I_IBISClientInterface;
import com.inubit.ibis.utils.InubitException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client's connection to the server, which here runs in the same JVM: the host registers each
 * server-side plug-in under its plug-in name.
 */
public final class IBISClient implements I_IBISClientInterface {
    private static final IBISClient INSTANCE = new IBISClient();
    private static final Map<String, I_IBIS_SC_PluginInterface> PLUGINS = new ConcurrentHashMap<>();

    private IBISClient() {
    }

    public static I_IBISClientInterface getInstanceIgnoreConnectionErrors() {
        return INSTANCE;
    }

    public static void registerPlugin(String pluginName, I_IBIS_SC_PluginInterface plugin) {
        PLUGINS.put(pluginName, plugin);
    }

    @Override
    public void testConnection(String user, String pluginName, String properties) throws InubitException {
        I_IBIS_SC_PluginInterface plugin = PLUGINS.get(pluginName);
        if (plugin == null) {
            throw new InubitException("No server-side plug-in is registered under " + pluginName);
        }
        plugin.testConnection(new IBISPluginPropertyHandler(properties));
    }
}
