// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.common;

/**
 * The user logged in to the client: here, the operating system's user.
 */
public final class CurrentUser {
    private CurrentUser() {
    }

    public static String getName() {
        return System.getProperty("user.name");
    }
}
