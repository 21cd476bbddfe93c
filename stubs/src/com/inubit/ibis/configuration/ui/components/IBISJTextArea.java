// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JTextArea;

/**
 * A text area of the given number of rows, with a hint (its tool tip).
 */
public class IBISJTextArea extends JTextArea {

    public IBISJTextArea(int rows) {
        super(rows, 0);
    }

    public IBISJTextArea withName(String name) {
        setName(name);
        return this;
    }

    public void setHint(String hint) {
        setToolTipText(hint);
    }
}
