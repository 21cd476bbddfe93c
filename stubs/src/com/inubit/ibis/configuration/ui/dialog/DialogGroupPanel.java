// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.dialog;

import javax.swing.BorderFactory;

/**
 * A form of rows under a titled border.
 */
public class DialogGroupPanel extends DialogPanel {

    public DialogGroupPanel(String title) {
        setBorder(BorderFactory.createTitledBorder(title));
    }
}
