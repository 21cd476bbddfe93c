// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.dialog;

import com.inubit.ibis.configuration.ui.components.IBISJPanel;
import com.inubit.ibis.configuration.ui.dialog.cells.DlgCell;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A form of rows; the last component of a row takes the rest of its width.
 */
public class DialogPanel extends IBISJPanel {
    private int rows;

    public DialogPanel() {
        super(new GridBagLayout());
    }

    public void addAsRow(Component... components) {
        for (int column = 0; column < components.length; column++) {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = column;
            constraints.gridy = rows;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(2, 4, 2, 4);
            if (column == components.length - 1) {
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.weightx = 1;
            }
            add(components[column], constraints);
        }
        rows++;
    }

    public void addAsRow(Component label, DlgCell[] cells) {
        JPanel cellPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        for (DlgCell cell : cells) {
            cellPanel.add(cell.getComponent());
        }
        addAsRow(label, cellPanel);
    }
}
