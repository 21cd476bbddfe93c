/*
 * Sends one mail through Microsoft Graph as the configured user and returns the sent message as a
 * dom4j Document. perform reads the connection and sender settings from the module properties and
 * lets the message helper build a Graph Message from the sender settings and the input streams. It
 * sends that message through sendEmail, then converts the same Message object into the result
 * document.
 */
package de.solnotor.inubit.plugins.m365.actions;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.requests.GraphServiceClient;

import de.solnotor.inubit.plugins.m365.Microsoft365Action;
import de.solnotor.inubit.plugins.m365.Microsoft365Exception;
import de.solnotor.inubit.plugins.m365.Microsoft365MessageHelper;
import de.solnotor.inubit.plugins.m365.Microsoft365UtilsHelper;
import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365SenderModel;

import java.io.InputStream;

import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;

public class SendEMail implements Microsoft365Action {

    private static final Logger TRACER = LogManager.getLogger(SendEMail.class);

    public static final String ACTION = "SendEMail";
    private final Microsoft365MessageHelper microsoft365MessageHelper;
    private final Microsoft365UtilsHelper microsoft365UtilsHelper;

    public SendEMail() {
        microsoft365UtilsHelper = new Microsoft365UtilsHelper();
        microsoft365MessageHelper = new Microsoft365MessageHelper();
    }

    @Override
    public Document perform(
        ModulePropertyHandler model,
        InputStream[] inputStreams) throws Microsoft365Exception {
        final Microsoft365AuthModel authModel = new Microsoft365AuthModel(model);
        final Microsoft365SenderModel senderModel = new Microsoft365SenderModel(model);

        final Message message = microsoft365MessageHelper.prepareMessage(senderModel, inputStreams);
        this.sendEmail(authModel, senderModel, message);

        // This line is reached only when sending did not throw, so the document describes a
        // message that was posted.
        return microsoft365MessageHelper.getMessageAsDocument(message);
    }

    /**
     * Function will send the E-mail
     */
    private void sendEmail(
        Microsoft365AuthModel authModel,
        Microsoft365SenderModel senderModel,
        Message message) throws Microsoft365Exception {
        TRACER.debug("sendEmail(): start");

        // The sender must be the authenticated user, compared ignoring case, so names that differ
        // only in letter case pass. A null mailFrom fails the check, and a null userName throws
        // NullPointerException here. The check runs before any Graph client is built.
        if (!authModel.getUserName().equalsIgnoreCase(senderModel.getMailFrom())) {
            throw new Microsoft365Exception("Error.Wrong.SenderDetails");
        }

        TRACER.debug("Sending message as user {}", senderModel.getMailFrom());

        final GraphServiceClient<Request> graphClient = microsoft365UtilsHelper.getGraphClient(authModel);

        // saveToSentItems set to true keeps a copy of the message in the user's Sent Items folder.
        UserSendMailParameterSet userSendMailParameterSet =
            UserSendMailParameterSet
                .newBuilder()
                .withMessage(message)
                .withSaveToSentItems(true)
                .build();

        graphClient.users(authModel.getUserName()).sendMail(userSendMailParameterSet).buildRequest().post();

        TRACER.debug("Mail sent successfully.");
    }

}
