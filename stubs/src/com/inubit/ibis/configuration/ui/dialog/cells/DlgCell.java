// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.dialog.cells;

import java.awt.Component;

/**
 * One cell of a dialog row.
 */
public interface DlgCell {

    Component getComponent();
}
