// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.module.wizard;

import com.inubit.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * A module's properties in the wizard. The connector's direction is kept among them, under
 * {@link #CONNECTOR_DIRECTION}, so a saved module remembers it.
 */
public class ModulePropertyHandler extends IBISPropertyHandler {
    public static final String CONNECTOR_DIRECTION = "connectorDirection";
    public static final String INPUT = "input";
    public static final String OUTPUT = "output";

    private File file;

    public ModulePropertyHandler(IBISPropertyHandler propertyHandler) {
        setProperties(propertyHandler);
    }

    /**
     * The module saved in the file, or a new one when the file does not exist; save() writes it back there.
     */
    public static ModulePropertyHandler load(File file, String direction) throws IOException {
        IBISPropertyHandler saved = new IBISPropertyHandler();
        if (file.exists()) {
            try (InputStream stream = new FileInputStream(file)) {
                saved = new IBISPropertyHandler(stream);
            }
        }
        ModulePropertyHandler module = new ModulePropertyHandler(saved);
        module.file = file;
        if (direction != null) {
            module.setProperty(CONNECTOR_DIRECTION, direction);
        }
        return module;
    }

    public boolean isInputConnector() {
        return INPUT.equals(getProperty(CONNECTOR_DIRECTION));
    }

    public boolean isOutputConnector() {
        return OUTPUT.equals(getProperty(CONNECTOR_DIRECTION));
    }

    public void setProperties(IBISPropertyHandler propertyHandler) {
        for (String key : propertyHandler.getPropertyNames()) {
            setProperty(key, propertyHandler.getProperty(key));
        }
    }

    public void save() {
        if (file == null) {
            return;
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            properties.store(stream, null);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public String saveToString() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            properties.store(stream, null);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return stream.toString(StandardCharsets.ISO_8859_1);
    }
}
