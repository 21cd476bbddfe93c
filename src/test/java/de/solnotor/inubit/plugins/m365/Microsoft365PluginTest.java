/*
 * Checks how the plug-in's execute answers badly shaped arguments and unknown actions, and what
 * the plug-in and its client report about a module: features, module variables and connection
 * identifier. Both helpers build their inputs in memory, and none of these tests start
 * GraphStandIn.
 */
package de.solnotor.inubit.plugins.m365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inubit.ibis.configuration.module.plugins.ConnectorFeatures;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.plugins.IBISModuleVariableInfo;
import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.utils.IBISPropertyHandler;
import com.inubit.ibis.utils.InubitException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class Microsoft365PluginTest {

    private final Microsoft365Plugin plugin = new Microsoft365Plugin();

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Builds a module whose only setting is the connector direction. The third features check
     * passes a null direction.
     */
    private static ModulePropertyHandler module(String direction) {
        IBISPropertyHandler properties = new IBISPropertyHandler();
        properties.setProperty(ModulePropertyHandler.CONNECTOR_DIRECTION, direction);
        return new ModulePropertyHandler(properties);
    }

    /**
     * Fails the test if execute returns normally or throws anything other than an InubitException;
     * otherwise returns that exception's message.
     */
    private String executeError(InputStream[] inputs, InputStream[] properties, OutputStream[] outputs, OutputStream[] propertyOutputs) {
        return assertThrows(InubitException.class, () -> plugin.execute(inputs, properties, outputs, propertyOutputs)).getMessage();
    }

    /**
     * Each call breaks one argument while the others stay valid, so each message belongs to one
     * check: null inputs, two inputs, null properties, an empty output array and null property
     * outputs.
     */
    @Test
    void executeChecksEachStreamWithItsOwnMessage() {
        InputStream[] input = {stream("data")};
        InputStream[] properties = {stream("actionName=SendEMail"), stream("")};
        OutputStream[] outputs = {new ByteArrayOutputStream()};
        OutputStream[] propertyOutputs = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};

        assertEquals("The module has no input message.", executeError(null, properties, outputs, propertyOutputs));
        assertEquals("The module supports exactly one input message.",
                executeError(new InputStream[] {stream("a"), stream("b")}, properties, outputs, propertyOutputs));
        assertEquals("The module has no property message.", executeError(input, null, outputs, propertyOutputs));
        assertEquals("The module has no output message.", executeError(input, properties, new OutputStream[0], propertyOutputs));
        assertEquals("The module has no property output message.", executeError(input, properties, outputs, null));
    }

    @Test
    void executeRejectsAnUnknownActionNamingTheSupportedOnes() {
        // The action name comes from the first property stream, and the second property stream is
        // empty.
        String message = executeError(new InputStream[] {stream("data")}, new InputStream[] {stream("actionName=FetchCalendar"), stream("")},
                new OutputStream[] {new ByteArrayOutputStream()}, new OutputStream[] {new ByteArrayOutputStream(), new ByteArrayOutputStream()});

        // The prefix is fixed, while the check on the list of supported actions does not depend on
        // their order.
        assertTrue(message.startsWith("The action FetchCalendar is not supported; supported actions are "), message);
        assertTrue(message.contains("SendEMail") && message.contains("ReceiveEMail"), message);
    }

    @Test
    void featuresFollowTheConnectorsDirection() {
        Microsoft365Client client = new Microsoft365Client();
        ConnectorFeatures input = client.getFeatures(module(ModulePropertyHandler.INPUT));
        ConnectorFeatures output = client.getFeatures(module(ModulePropertyHandler.OUTPUT));
        ConnectorFeatures neither = client.getFeatures(module(null));

        // The scheduler option depends on the direction: 3 for input, 2 for output and 0 when no
        // direction is set. Even without a direction, the client reports input, output and remote
        // support.
        assertEquals(3, input.getSchedulerOption());
        assertEquals(2, output.getSchedulerOption());
        assertEquals(0, neither.getSchedulerOption());
        assertTrue(neither.isInputConnector() && neither.isOutputConnector() && neither.isRemoteConnectorSupported());
    }

    @Test
    void moduleVariablesFollowTheConnectorsDirection() {
        // Input modules expose four variables in this order; output modules expose only
        // Message-ID.
        assertEquals(List.of("Subject", "Reply-To", "From", "Message-ID"), names(plugin.getModuleVariables(module(ModulePropertyHandler.INPUT))));
        assertEquals(List.of("Message-ID"), names(plugin.getModuleVariables(module(ModulePropertyHandler.OUTPUT))));
    }

    private static List<String> names(List<IBISModuleVariableInfo> variables) {
        return variables.stream().map(IBISModuleVariableInfo::getName).toList();
    }

    @Test
    void systemConnectionIdentifierTakesTheServersHostOrTheModuleId() {
        assertEquals("M365_mail.example.com",
                plugin.getSystemConnectionIdentifier("42", "Mail", new IBISPluginPropertyHandler("ServerName=https://mail.example.com:443/owa")));
        assertEquals("M365_42", plugin.getSystemConnectionIdentifier("42", "Mail", new IBISPluginPropertyHandler("")));
    }
}
