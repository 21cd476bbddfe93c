/*
 * Carries the connection settings for one Microsoft 365 action: action name, client id, client
 * secret, tenant id, user name and scope. One constructor takes these values directly, and the
 * other reads them from an IBIS property handler. toPropertiesHandler writes them back under the
 * same key constants, which tie both directions together. Values are final and are not checked in
 * this class.
 */
package de.solnotor.inubit.plugins.m365.models;

import com.inubit.ibis.utils.IBISPropertyHandler;
import com.inubit.ibis.utils.property.type.PasswordProperty;

public class Microsoft365AuthModel {

    private static final String PROPERTY_KEY_ACTION_NAME = "actionName";
    private static final String PROPERTY_CLIENT_ID = "clientID";
    private static final String PROPERTY_CLIENT_SECRET = "clientSecret";
    private static final String PROPERTY_TENANT_GUID = "tenantGuid";
    private static final String PROPERTY_USER_NAME = "userName";
    private static final String PROPERTY_SCOPES_LIST = "listOfScopes";

    private final String actionName;
    private final String clientID;
    private final String clientSecret;
    private final String tenantGuid;
    private final String userName;
    /**
     * The value is read from the listOfScopes key into a single string; this class does not split
     * it.
     */
    private final String scope;

    public Microsoft365AuthModel(
            String actionName,
            String clientID,
            String clientSecret,
            String tenantGuid,
            String userName,
            String scope) {

        this.actionName = actionName;
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.tenantGuid = tenantGuid;
        this.userName = userName;
        this.scope = scope;
    }

    /**
     * Each key is read without a default, so an unset property yields whatever the handler returns
     * for a missing key.
     */
    public Microsoft365AuthModel(IBISPropertyHandler propertyHandler) {

        this.actionName = propertyHandler.getProperty(PROPERTY_KEY_ACTION_NAME);
        this.clientID = propertyHandler.getProperty(PROPERTY_CLIENT_ID);
        this.clientSecret = propertyHandler.getProperty(PROPERTY_CLIENT_SECRET);
        this.tenantGuid = propertyHandler.getProperty(PROPERTY_TENANT_GUID);
        this.userName = propertyHandler.getProperty(PROPERTY_USER_NAME);
        this.scope = propertyHandler.getProperty(PROPERTY_SCOPES_LIST);
    }

    public String getActionName() {
        return actionName;
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTenantGuid() {
        return tenantGuid;
    }

    /**
     * Both actions use this value as the Graph user id, and SendEMail also requires it to equal
     * mailFrom, ignoring case.
     */
    public String getUserName() {
        return userName;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Builds a new handler on every call and sets each key exactly once.
     */
    public IBISPropertyHandler toPropertiesHandler() {
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler();

        propertyHandler.setProperty(PROPERTY_KEY_ACTION_NAME, this.getActionName());
        propertyHandler.setProperty(PROPERTY_CLIENT_ID, this.getClientID());

        // The secret is stored as a PasswordProperty rather than a plain string.
        PasswordProperty passwordProperty = new PasswordProperty(PROPERTY_CLIENT_SECRET, this.getClientSecret());
        propertyHandler.setProperty(passwordProperty);

        propertyHandler.setProperty(PROPERTY_TENANT_GUID, this.getTenantGuid());
        propertyHandler.setProperty(PROPERTY_SCOPES_LIST, this.getScope());
        propertyHandler.setProperty(PROPERTY_USER_NAME, this.getUserName());

        return propertyHandler;
    }

}
