// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JLabel;

public class IBISJLabel extends JLabel {

    public IBISJLabel(String text) {
        super(text);
    }
}
