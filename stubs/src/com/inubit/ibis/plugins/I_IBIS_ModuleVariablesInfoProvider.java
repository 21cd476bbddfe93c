// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.plugins;

import com.inubit.ibis.utils.IBISPropertyHandler;

import java.util.List;
import java.util.Set;

/**
 * The module variables a plug-in sets.
 */
public interface I_IBIS_ModuleVariablesInfoProvider {

    Set<String> getModuleVariableNames();

    List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties);
}
