// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JCheckBox;

public class IBISJCheckBox extends JCheckBox {

    public IBISJCheckBox(String text) {
        super(text);
    }

    public IBISJCheckBox withName(String name) {
        setName(name);
        return this;
    }
}
