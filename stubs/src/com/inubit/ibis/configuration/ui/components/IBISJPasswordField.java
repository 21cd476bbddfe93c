// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JPasswordField;

/**
 * A password field with a hint (its tool tip) and a mandatory flag.
 */
public class IBISJPasswordField extends JPasswordField {
    private boolean mandatory;

    public IBISJPasswordField withName(String name) {
        setName(name);
        return this;
    }

    public void setHint(String hint) {
        setToolTipText(hint);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
}
