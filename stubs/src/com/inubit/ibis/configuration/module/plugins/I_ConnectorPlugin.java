// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.module.plugins;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

/**
 * A plug-in that is a connector.
 */
public interface I_ConnectorPlugin {

    ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler);
}
