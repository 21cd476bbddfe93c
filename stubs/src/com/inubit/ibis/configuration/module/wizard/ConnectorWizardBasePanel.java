// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.module.wizard;

import com.inubit.ibis.configuration.module.plugins.utils.TestCase;

/**
 * A wizard page of a connector; it may offer a connection test.
 */
public abstract class ConnectorWizardBasePanel extends ModuleEditorWizardBasePanel {

    public TestCase getTestCase() {
        return null;
    }
}
