// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.module.plugins;

import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * The client side of a plug-in: its names and the first page of its wizard.
 */
public abstract class AbstractModulePlugin {

    public abstract String getPluginName();

    public abstract String getComponentName();

    public abstract ModuleEditorWizardBasePanel getFirstWizardPanel();

    public abstract boolean isShowModuleEditorInWizard();
}
