// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.components;

import javax.swing.JComboBox;

public class IBISJComboBox<T> extends JComboBox<T> {

    public IBISJComboBox(T[] items) {
        super(items);
    }

    public IBISJComboBox<T> withName(String name) {
        setName(name);
        return this;
    }
}
