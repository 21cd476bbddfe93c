// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.plugins.utils;

import com.inubit.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Module properties as the server hands them to a plug-in, read from ModulePropertyHandler.saveToString().
 */
public class IBISPluginPropertyHandler extends IBISPropertyHandler {

    public IBISPluginPropertyHandler(String properties) {
        super(new ByteArrayInputStream(properties.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
