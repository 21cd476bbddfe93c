/*
 * Adds connector-specific error handling to the platform's InubitException: each error key passed
 * to a constructor is turned into readable text by the overridden getErrorLangString methods. Both
 * methods look the key up in one shared resource bundle, and the variant with parameters fills
 * them into the message.
 */
package de.solnotor.inubit.plugins.m365;

import com.inubit.ibis.configuration.ui.util.ResourceManager;
import com.inubit.ibis.utils.InubitException;

public class Microsoft365Exception extends InubitException {
    /**
     * The bundle named "bundle" is resolved relative to Microsoft365Plugin, so message keys must
     * live in that class's package resources.
     */
    private static final ResourceManager RESOURCE_MANAGER = ResourceManager.getInstance(Microsoft365Plugin.class, "bundle");

    public Microsoft365Exception(String errorKey) {
        super(errorKey);
    }

    public Microsoft365Exception(String errorKey, Exception exception) {
        super(errorKey, exception);
    }

    public Microsoft365Exception(String errorKey, String... params) {
        super(errorKey, params);
    }

    @Override
    protected String getErrorLangString(String errorKey) {
        return RESOURCE_MANAGER.getString(errorKey);
    }

    @Override
    protected String getErrorLangString(String errorKey, String... params) {
        return RESOURCE_MANAGER.getMessage(errorKey, params);
    }
}
