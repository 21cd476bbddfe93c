/*
 * Registers the connector with the platform's module configuration under a fixed display name and
 * opens its configuration wizard on Microsoft365WizardPanel. The getFeatures method reports what
 * the connector supports. It is both an input and an output connector, supports remote execution,
 * is not a medium connector, and gets listener option 0. It then picks a scheduler option from the
 * direction the saved properties describe.
 */
package de.solnotor.inubit.plugins.m365;

import com.inubit.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.inubit.ibis.configuration.module.plugins.ConnectorFeatures;
import com.inubit.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import de.solnotor.inubit.plugins.m365.ui.Microsoft365WizardPanel;

public class Microsoft365Client extends AbstractModulePlugin implements I_ConnectorPlugin {
    public Microsoft365Client() {
        super();
    }

    @Override
    public String getPluginName() {
        return "Microsoft 365 Connector";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new Microsoft365WizardPanel();
    }

    /**
     * Input direction is checked first, so properties that mark both directions get scheduler
     * option 3; properties marking neither leave the scheduler option unset.
     */
    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler){
        ConnectorFeatures connectorFeatures = new ConnectorFeatures();
        connectorFeatures.setInputConnector(true);
        connectorFeatures.setOutputConnector(true);
        connectorFeatures.setMediumConnector(false);
        connectorFeatures.setListenerOption(0);
        connectorFeatures.setRemoteConnectorSupported(true);

        if (propertyHandler.isInputConnector()){
            connectorFeatures.setSchedulerOption(3);
        } else if (propertyHandler.isOutputConnector()) {
            connectorFeatures.setSchedulerOption(2);
        }

        return connectorFeatures;
    }

    /**
     * Returning false keeps the generic module editor out of the wizard, so configuration goes
     * only through the wizard panels.
     */
    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }

    @Override
    public String getComponentName() {
        return "Microsoft 365 Connector";
    }

}
