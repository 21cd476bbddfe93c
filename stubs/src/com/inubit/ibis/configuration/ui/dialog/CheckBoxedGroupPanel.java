// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.dialog;

import com.inubit.ibis.configuration.ui.components.IBISJCheckBox;

import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;

/**
 * A group whose first row is a check box that enables or disables the rows below it.
 */
public class CheckBoxedGroupPanel extends DialogGroupPanel {
    private final IBISJCheckBox checkBox;

    public CheckBoxedGroupPanel(String title) {
        super(title);
        setBorder(BorderFactory.createEtchedBorder());
        checkBox = new IBISJCheckBox(title);
        addAsRow(checkBox);
    }

    public IBISJCheckBox getCheckBox() {
        return checkBox;
    }

    public String getComponentName() {
        return checkBox.getText();
    }

    public void setContentEnabledOrDisabled() {
        for (Component component : getComponents()) {
            if (component != checkBox) {
                setEnabled(component, checkBox.isSelected());
            }
        }
    }

    private static void setEnabled(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }
}
