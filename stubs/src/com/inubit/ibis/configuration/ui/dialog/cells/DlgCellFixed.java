// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.dialog.cells;

import java.awt.Component;

/**
 * A cell that keeps its component's preferred size.
 */
public class DlgCellFixed implements DlgCell {
    private final Component component;

    public DlgCellFixed(Component component) {
        this.component = component;
    }

    @Override
    public Component getComponent() {
        return component;
    }
}
