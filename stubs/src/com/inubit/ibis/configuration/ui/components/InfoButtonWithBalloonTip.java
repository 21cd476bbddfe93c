// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.components;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class InfoButtonWithBalloonTip {
    private InfoButtonWithBalloonTip() {
    }

    /**
     * The component with an info button beside it that shows the text.
     */
    public static JComponent groupComponentWithInfoButton(JComponent component, String info) {
        JButton infoButton = new JButton("i");
        infoButton.setToolTipText(info);
        infoButton.addActionListener(event -> JOptionPane.showMessageDialog(component, info));
        JPanel group = new JPanel(new BorderLayout());
        group.add(component, BorderLayout.CENTER);
        group.add(infoButton, BorderLayout.EAST);
        return group;
    }
}
