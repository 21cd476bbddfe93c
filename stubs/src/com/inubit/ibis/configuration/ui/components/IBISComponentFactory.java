// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.components;

public final class IBISComponentFactory {
    private IBISComponentFactory() {
    }

    public static IBISJTextField createTextField() {
        return new IBISJTextField();
    }

    public static IBISJPasswordField createPasswordField() {
        return new IBISJPasswordField();
    }

    public static IBISJCheckBox createCheckBox() {
        return new IBISJCheckBox(null);
    }

    public static IBISJCheckBox createCheckBox(String text) {
        return new IBISJCheckBox(text);
    }

    public static <T> IBISJComboBox<T> createComboBox(T[] items) {
        return new IBISJComboBox<>(items);
    }

    public static IBISJTextArea createTabTextArea(int rows) {
        return new IBISJTextArea(rows);
    }
}
