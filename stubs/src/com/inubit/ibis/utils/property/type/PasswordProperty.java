// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.utils.property.type;

/**
 * A secret module property: a name and its value.
 */
public class PasswordProperty {
    private final String name;
    private final String value;

    public PasswordProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
