/*
 * Serves as the runtime entry point the platform calls for each module execution. The execute
 * method first validates the stream arrays. It then reads module properties from the first
 * property stream, picks the action named in those properties from a fixed map, and writes the
 * action's XML result to the first output stream. Beside execution, the class lists module
 * variable names for the designer, tests a connection by requesting an access token with the
 * configured client secret, and derives a system connection identifier.
 */
package de.solnotor.inubit.plugins.m365;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.ClientSecretCredential;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.plugins.IBISBaseConnector;
import com.inubit.ibis.plugins.IBISModuleVariableInfo;
import com.inubit.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.inubit.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.utils.IBISPropertyHandler;
import com.inubit.ibis.utils.InubitException;
import com.inubit.ibis.utils.XmlUtil;

import de.solnotor.inubit.plugins.m365.actions.ReceiveEMail;
import de.solnotor.inubit.plugins.m365.actions.SendEMail;
import de.solnotor.inubit.plugins.m365.models.MessageData;
import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;

public class Microsoft365Plugin implements I_IBIS_SC_PluginInterface, I_IBIS_ModuleVariablesInfoProvider {
    private static final Logger TRACER = LogManager.getLogger(Microsoft365Plugin.class);

    private final Microsoft365UtilsHelper microsoft365UtilsHelper;

    public Microsoft365Plugin() {
        this.microsoft365UtilsHelper = new Microsoft365UtilsHelper();
    }

    /**
     * An immutable map built once per plugin instance. Each action object is reused for every
     * execution of that instance.
     */
    private final Map<String, Microsoft365Action> actionMap = Map.of(
            SendEMail.ACTION, new SendEMail(),
            ReceiveEMail.ACTION, new ReceiveEMail()
    );

    @Override
    public void execute(InputStream[] inputStreams, InputStream[] propertyInputMessages, OutputStream[] outputStreams, OutputStream[] propertyOutputMessages)
            throws InubitException {
        TRACER.debug("execute(...)");
        // Validation happens before the properties are parsed, so malformed stream arrays fail
        // with a keyed Microsoft365Exception before any action runs.
        checkModuleStreams(inputStreams, propertyInputMessages, outputStreams, propertyOutputMessages);

        try {
            ModulePropertyHandler propertyHandler = createModel(propertyInputMessages[0]);
            Microsoft365Action microsoft365Action = getMicrosoft365Action(propertyHandler);
            Document outputDocument = microsoft365Action.perform(propertyHandler, inputStreams);
            writeDocumentToOutputStream(outputDocument, outputStreams[0]);
        } catch (Microsoft365Exception exception) {
            TRACER.error("Exception thrown during execution of M365 module.", exception);
            throw exception;
        }
    }

    private void writeDocumentToOutputStream(Document document, OutputStream outputStream) {
        XmlUtil.documentToOutputStream(document, outputStream);
    }

    private ModulePropertyHandler createModel(InputStream moduleProperties) {
        return new ModulePropertyHandler(new IBISPropertyHandler(moduleProperties));
    }

    /**
     * The action name is read through the auth model. An unknown name throws with both the name
     * and the comma-separated supported names as message parameters; their order follows Map.of
     * iteration, which is not fixed.
     */
    private Microsoft365Action getMicrosoft365Action(ModulePropertyHandler propertyHandler) throws Microsoft365Exception {
        Microsoft365AuthModel authModel = new Microsoft365AuthModel(propertyHandler);
        TRACER.debug("Identify action");
        String action = authModel.getActionName();
        Microsoft365Action microsoft365Action = actionMap.get(action);
        TRACER.debug("Validate action: " + action);
        if (microsoft365Action == null) {
            Set<String> supportedActions = actionMap.keySet();
            throw new Microsoft365Exception("Error.UnsupportedAction", action, String.join(", ", supportedActions));
        }
        return microsoft365Action;
    }

    /**
     * checkInputMessageIsSet runs before the exactly-one check, so a null input array reports a
     * missing input message instead of failing on its length.
     */
    private void checkModuleStreams(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
                                    OutputStream[] propertyOutputMessages) throws Microsoft365Exception {
        checkInputMessageIsSet(inputMessages);
        checkExactlyOneInputMessageIsSet(inputMessages);
        checkModulePropertiesAreSet(propertyMessages);
        checkOutputMessageIsSet(outputMessages);
        checkModuleOutputPropertiesAreSet(propertyOutputMessages);
    }

    private void checkOutputMessageIsSet(OutputStream[] outputMessages) throws Microsoft365Exception {
        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
            throw new Microsoft365Exception("Error.MissingOutputMessage");
        }
    }

    /**
     * Both the first and the second output property stream must be present.
     */
    private void checkModuleOutputPropertiesAreSet(OutputStream[] propertyOutputMessages) throws Microsoft365Exception {
        if (propertyOutputMessages == null || propertyOutputMessages.length == 0 || propertyOutputMessages[0] == null
                || propertyOutputMessages[1] == null) {
            throw new Microsoft365Exception("Error.MissingOutputPropertyMessage");
        }
    }

    /**
     * Both the first and the second property input stream must be present, although execute reads
     * only the first.
     */
    private void checkModulePropertiesAreSet(InputStream[] propertyMessages) throws Microsoft365Exception {
        if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null
                || propertyMessages[1] == null) {
            throw new Microsoft365Exception("Error.MissingPropertyMessage");
        }
    }

    private void checkExactlyOneInputMessageIsSet(InputStream[] inputMessages) throws Microsoft365Exception {
        if (inputMessages.length != 1) {
            throw new Microsoft365Exception("Error.OnlyOneInputMessageSupported");
        }
    }

    private void checkInputMessageIsSet(InputStream[] inputMessages) throws Microsoft365Exception {
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new Microsoft365Exception("Error.MissingInputMessage");
        }
    }

    /**
     * Returns all four variable names regardless of connector direction; getModuleVariables
     * narrows them per direction.
     */
    @Override
    public Set<String> getModuleVariableNames() {
        Set<String> varNames = new HashSet<>();
        varNames.add(MessageData.SUBJECT);
        varNames.add(MessageData.REPLY_TO);
        varNames.add(MessageData.FROM);
        varNames.add(MessageData.ID);
        return varNames;
    }

    /**
     * Defines which variables should be shown in Modulevariables Popup
     */
    @Override
    public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
        List<IBISModuleVariableInfo> varDefs = new ArrayList<>();
        ModulePropertyHandler propertyHandler = new ModulePropertyHandler(moduleProperties);

        // An output connector exposes only the message id. An input connector also exposes
        // subject, reply-to and sender.
        if (!propertyHandler.isInputConnector()) {
            varDefs.add(new IBISModuleVariableInfo(MessageData.ID));
        } else {
            varDefs.add(new IBISModuleVariableInfo(MessageData.SUBJECT));
            varDefs.add(new IBISModuleVariableInfo(MessageData.REPLY_TO));
            varDefs.add(new IBISModuleVariableInfo(MessageData.FROM));
            varDefs.add(new IBISModuleVariableInfo(MessageData.ID));
        }
        return varDefs;
    }

    /**
     * Splits the configured scope on single spaces into the token request's scopes and sets the
     * tenant. It then blocks until a token arrives. A null token and any exception during
     * credential creation or token retrieval both end as Error.TestConnectionFailed; the inner
     * throw is caught and rewrapped with itself as cause.
     */
    @Override
    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws InubitException {
        Microsoft365AuthModel authModel = new Microsoft365AuthModel(propertyHandler);
        try {
            ClientSecretCredential credential = microsoft365UtilsHelper.createClientSecretCredential(authModel);
            TokenRequestContext context = new TokenRequestContext().setScopes(Arrays.asList(authModel.getScope().split(" "))).setTenantId(authModel.getTenantGuid());
            AccessToken token = credential.getToken(context).block();
            if (token != null) {
                TRACER.debug("Access token received.");
            } else {
                throw new Microsoft365Exception("Error.TestConnectionFailed");
            }
        } catch (Exception exception) {
            TRACER.error("Exception during test connection.", exception);
            throw new Microsoft365Exception("Error.TestConnectionFailed", exception);
        }
    }

    @Override
    public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propHandler) {
        String scIdentifier = "M365_";
        String serverName = propHandler.getProperty("ServerName");
        if (serverName == null || "".equalsIgnoreCase(serverName)) {
            scIdentifier = scIdentifier + moduleId;
        } else {
            scIdentifier = scIdentifier + IBISBaseConnector.getHostName(serverName);
        }
        TRACER.debug("getSystemConnectionIdentifier: return scIdentifier=" + scIdentifier);
        return scIdentifier;
    }
}
