// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JTextField;

/**
 * A text field with a hint (its tool tip) and a mandatory flag.
 */
public class IBISJTextField extends JTextField {
    private boolean mandatory;

    public IBISJTextField withName(String name) {
        setName(name);
        return this;
    }

    public void setHint(String hint) {
        setToolTipText(hint);
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setText(int value) {
        setText(String.valueOf(value));
    }
}
