// Stand-in for the integration server's plug-in API (no registry serves it): only what the plug-in calls.
package com.inubit.ibis.utils;

/**
 * An error named by a message key; subclasses turn the key, and its parameters, into the message.
 */
public class InubitException extends Exception {
    private final String errorKey;
    private final String[] params;

    public InubitException(String errorKey) {
        this(errorKey, (Exception) null);
    }

    public InubitException(String errorKey, Exception cause) {
        super(errorKey, cause);
        this.errorKey = errorKey;
        this.params = null;
    }

    public InubitException(String errorKey, String... params) {
        super(errorKey);
        this.errorKey = errorKey;
        this.params = params;
    }

    @Override
    public String getMessage() {
        return params == null ? getErrorLangString(errorKey) : getErrorLangString(errorKey, params);
    }

    protected String getErrorLangString(String errorKey) {
        return errorKey;
    }

    protected String getErrorLangString(String errorKey, String... params) {
        return errorKey + " " + String.join(", ", params);
    }
}
