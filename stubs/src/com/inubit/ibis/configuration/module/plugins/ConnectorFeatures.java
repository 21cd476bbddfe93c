// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.configuration.module.plugins;

/**
 * What a connector offers the server; a new one offers nothing.
 */
public class ConnectorFeatures {
    private boolean inputConnector;
    private boolean outputConnector;
    private boolean mediumConnector;
    private int listenerOption;
    private int schedulerOption;
    private boolean remoteConnectorSupported;

    public boolean isInputConnector() {
        return inputConnector;
    }

    public void setInputConnector(boolean inputConnector) {
        this.inputConnector = inputConnector;
    }

    public boolean isOutputConnector() {
        return outputConnector;
    }

    public void setOutputConnector(boolean outputConnector) {
        this.outputConnector = outputConnector;
    }

    public boolean isMediumConnector() {
        return mediumConnector;
    }

    public void setMediumConnector(boolean mediumConnector) {
        this.mediumConnector = mediumConnector;
    }

    public int getListenerOption() {
        return listenerOption;
    }

    public void setListenerOption(int listenerOption) {
        this.listenerOption = listenerOption;
    }

    public int getSchedulerOption() {
        return schedulerOption;
    }

    public void setSchedulerOption(int schedulerOption) {
        this.schedulerOption = schedulerOption;
    }

    public boolean isRemoteConnectorSupported() {
        return remoteConnectorSupported;
    }

    public void setRemoteConnectorSupported(boolean remoteConnectorSupported) {
        this.remoteConnectorSupported = remoteConnectorSupported;
    }
}
