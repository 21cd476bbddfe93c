// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.utils;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isNotSet(String value) {
        return value == null || value.isBlank();
    }
}
