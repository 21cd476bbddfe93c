// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.wizard;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors a wizard panel found.
 */
public class WizardErrors {
    private final List<String> messages = new ArrayList<>();

    public void addError(String message, Component component) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
