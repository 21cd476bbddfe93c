// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.module.plugins.utils;

import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;

/**
 * A connection test offered by a wizard panel.
 */
public abstract class TestCase {

    protected TestCase(ConnectorWizardBasePanel panel) {
    }

    public abstract void runTest() throws Exception;
}
