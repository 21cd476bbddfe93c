// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

public final class Encoder {
    private Encoder() {
    }

    /**
     * The stream's bytes as Base64.
     */
    public static byte[] encode(InputStream stream) {
        try {
            return Base64.getEncoder().encode(stream.readAllBytes());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
