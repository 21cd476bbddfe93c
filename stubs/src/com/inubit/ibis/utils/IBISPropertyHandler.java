// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.utils;

import com.inubit.ibis.utils.property.type.PasswordProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Set;

/**
 * The module properties, kept as java.util.Properties; a null value removes the key.
 */
public class IBISPropertyHandler {
    protected final Properties properties = new Properties();

    public IBISPropertyHandler() {
    }

    public IBISPropertyHandler(InputStream moduleProperties) {
        try {
            properties.load(moduleProperties);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public Set<String> getPropertyNames() {
        return properties.stringPropertyNames();
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public String getProperty(String key, int defaultValue) {
        return getProperty(key, String.valueOf(defaultValue));
    }

    public boolean getBoolProperty(String key) {
        return getBoolProperty(key, false);
    }

    public boolean getBoolProperty(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getProperty(key, String.valueOf(defaultValue)));
    }

    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public void setProperty(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    public void setProperty(String key, boolean value) {
        setProperty(key, String.valueOf(value));
    }

    public void setProperty(PasswordProperty passwordProperty) {
        setProperty(passwordProperty.getName(), passwordProperty.getValue());
    }
}
