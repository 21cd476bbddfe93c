// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.module.plugins.utils.panels;

import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A button that runs the panel's connection test and shows whether it succeeded.
 */
public class TestConnectionPanel extends JPanel {

    public TestConnectionPanel(ConnectorWizardBasePanel panel) {
        super(new FlowLayout(FlowLayout.LEFT));
        JButton button = new JButton("Test connection");
        button.setName("TestConnection");
        JLabel result = new JLabel();
        result.setName("TestConnectionResult");
        button.addActionListener(event -> {
            try {
                panel.getTestCase().runTest();
                result.setText("Connection test succeeded.");
            } catch (Exception exception) {
                result.setText("Connection test failed: " + exception.getMessage());
            }
        });
        add(button);
        add(result);
    }
}
