// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.plugins;

public class IBISModuleVariableInfo {
    private final String name;

    public IBISModuleVariableInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
