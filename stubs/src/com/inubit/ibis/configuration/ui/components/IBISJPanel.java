// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class IBISJPanel extends JPanel {

    public IBISJPanel(LayoutManager layout) {
        super(layout);
    }
}
