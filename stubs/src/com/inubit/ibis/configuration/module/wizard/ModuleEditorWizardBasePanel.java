// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.module.wizard;

import com.inubit.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * One page of the configuration wizard. The host calls {@link #open} to show it, then
 * validatePanel(), savePanel() and {@link #getNextPanelClassName()}.
 */
public abstract class ModuleEditorWizardBasePanel extends JPanel {

    public enum Mode { NEW, EDIT, VIEW }

    private final transient SequenceManager sequenceManager = new SequenceManager();
    private transient ModulePropertyHandler model;

    protected ModuleEditorWizardBasePanel() {
        super(new BorderLayout());
    }

    public abstract String getTitle();

    public abstract String getDescription();

    protected abstract void initializePanel();

    protected abstract void prepareComponents();

    public abstract void prepareElementsForModeNew();

    public abstract void prepareElementsForModeEdit();

    public abstract void prepareElementsForModeView();

    public abstract WizardErrors validatePanel();

    public abstract void savePanel();

    /**
     * Names the next panel through the sequence manager; without it, this panel is the last.
     */
    protected void setNextPanel() {
    }

    /**
     * The host's call: gives the panel its model and mode and builds its content.
     */
    public void open(ModulePropertyHandler model, Mode mode) {
        this.model = model;
        initializePanel();
        switch (mode) {
            case NEW -> prepareElementsForModeNew();
            case EDIT -> prepareElementsForModeEdit();
            default -> prepareElementsForModeView();
        }
        prepareComponents();
    }

    /**
     * The class name of the panel after this one, or null on the last panel.
     */
    public String getNextPanelClassName() {
        setNextPanel();
        return sequenceManager.getNext(getClass().getName());
    }

    public ModulePropertyHandler getModel() {
        return model;
    }

    protected void addScrollable(JComponent component) {
        add(new JScrollPane(component), BorderLayout.CENTER);
    }

    public SequenceManager getSequenceManager() {
        return sequenceManager;
    }

    /**
     * Which panel follows which, by class name.
     */
    public static class SequenceManager {
        private final Map<String, String> next = new HashMap<>();

        public void setNext(String panelClassName, String nextPanelClassName) {
            next.put(panelClassName, nextPanelClassName);
        }

        public String getNext(String panelClassName) {
            return next.get(panelClassName);
        }
    }
}
