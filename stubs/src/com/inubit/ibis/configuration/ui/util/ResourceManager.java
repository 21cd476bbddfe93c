// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.ui.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A resource bundle in a class's package; a key it lacks comes back as the key itself.
 */
public final class ResourceManager {
    private final ResourceBundle bundle;

    private ResourceManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public static ResourceManager getInstance(Class<?> type, String name) {
        return new ResourceManager(ResourceBundle.getBundle(type.getPackageName() + "." + name));
    }

    public String getString(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    public String getMessage(String key, Object... params) {
        return MessageFormat.format(getString(key), params);
    }
}
