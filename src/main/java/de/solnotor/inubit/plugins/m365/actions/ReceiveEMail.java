/*
 * Reads unread mail from one Microsoft 365 mail folder and returns it as a dom4j Document. perform
 * builds the connection and receiver settings from the module properties, gets a Graph client from
 * the utils helper and passes all three to receiveEmail. That method resolves the folder name to
 * an id and fetches up to the configured number of unread messages. It then picks one of three
 * output forms, hands the messages to copyMoveDeleteOrUnreadMessages and converts the result
 * through the message helper.
 */
package de.solnotor.inubit.plugins.m365.actions;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MessageCollectionPage;

import de.solnotor.inubit.plugins.m365.Microsoft365Action;
import de.solnotor.inubit.plugins.m365.Microsoft365Exception;
import de.solnotor.inubit.plugins.m365.Microsoft365MessageHelper;
import de.solnotor.inubit.plugins.m365.Microsoft365UtilsHelper;
import de.solnotor.inubit.plugins.m365.attachment.MessageWithAttachment;
import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365ReceiverModel;

import java.io.InputStream;
import java.util.List;

import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;

public class ReceiveEMail implements Microsoft365Action {

    private static final Logger TRACER = LogManager.getLogger(ReceiveEMail.class);

    public static final String ACTION = "ReceiveEMail";

    private final Microsoft365MessageHelper microsoft365MessageHelper;
    private final Microsoft365UtilsHelper microsoft365UtilsHelper;

    public ReceiveEMail() {
        microsoft365MessageHelper = new Microsoft365MessageHelper();
        microsoft365UtilsHelper = new Microsoft365UtilsHelper();
    }

    /**
     * Both models and the Graph client are built fresh on every call; none of them is cached in a
     * field between runs.
     */
    @Override
    public Document perform(ModulePropertyHandler model, InputStream[] inputStreams) throws Microsoft365Exception {
        final Microsoft365AuthModel authModel = new Microsoft365AuthModel(model);
        final Microsoft365ReceiverModel receiverModel = new Microsoft365ReceiverModel(model);
        final GraphServiceClient<Request> graphClient = this.microsoft365UtilsHelper.getGraphClient(authModel);

        return this.receiveEmail(authModel, receiverModel, graphClient);
    }

    /**
     * Function will fetch the E-mail from the mailbox
     */
    private Document receiveEmail(
        Microsoft365AuthModel authModel,
        Microsoft365ReceiverModel receiverModel,
        GraphServiceClient<Request> graphClient) throws Microsoft365Exception {
        TRACER.debug("receiveEmail(): start");

        // The folder setting defaults to INBOX in the receiver model, and the helper turns it into
        // a Graph folder id. A null id stops the action before any message request is made.
        final String mailBoxId = microsoft365UtilsHelper.getAvailableMailFolderId(graphClient, authModel, receiverModel.getMailBox());

        if (mailBoxId == null) {
            throw new Microsoft365Exception("Error.Invalid.MailBoxId");
        }
        TRACER.debug("Mailbox folder: {}", receiverModel.getMailBox());

        // Only messages whose isRead is not true are requested, and top caps the page at
        // getMailCount(): mailCount "3" gives at most three messages. A non-numeric count throws
        // NumberFormatException before the request is sent. Only this first page is used; no next
        // page is fetched.
        MessageCollectionPage messages = graphClient.users(authModel.getUserName()).mailFolders(mailBoxId)
            .messages()
            .buildRequest()
            .filter("isRead ne true")
            .top(receiverModel.getMailCount())
            .get();

        if (messages == null) {
            throw new Microsoft365Exception("Error.EmptyMessageBox");
        }

        TRACER.debug("Message count: {}", messages.getCurrentPage().size());
        TRACER.debug("Mailbox messages: {}", messages);
        TRACER.debug("Source mailbox name: {}", receiverModel.getMailBox());
        TRACER.debug("Destination mailbox name: {}", receiverModel.getDestinationMailBox());
        TRACER.debug("Number of mails: {}", receiverModel.getMailCount());

        // Raw MIME output wins whenever it is set, even with includeAttachment on, so
        // includeAttachment=true with showIBISRawMime=true takes the MIME branch. Attachments are
        // fetched only when includeAttachment is set and MIME is off; otherwise the plain
        // collection is converted.
        boolean includeAttachment = receiverModel.isIncludeAttachment();

        boolean isMimeOutput = receiverModel.isShowIBISRawMime();
        if (includeAttachment && !isMimeOutput) {
            // Attachment details are gathered from the same folder id and page before
            // copyMoveDeleteOrUnreadMessages runs. Each of the three branches keeps this
            // read-then-process order.
            final List<MessageWithAttachment> messageAttachmentList =
                microsoft365UtilsHelper.getMessageWithAttachmentsDetails(graphClient, authModel.getUserName(), mailBoxId, messages);

            microsoft365UtilsHelper.copyMoveDeleteOrUnreadMessages(authModel, graphClient, mailBoxId, receiverModel, messages);

            return microsoft365MessageHelper.getMessageCollectionAsDocument(messageAttachmentList);
        } else if (isMimeOutput) {
            // The MIME content is read per message of the page using only the user name, without
            // the folder id.
            List<String> mimeDetails = microsoft365UtilsHelper.getMimeMessageDetails(graphClient, authModel.getUserName(), messages);

            microsoft365UtilsHelper.copyMoveDeleteOrUnreadMessages(authModel, graphClient, mailBoxId, receiverModel, messages);

            return microsoft365MessageHelper.getMimeMessageCollectionAsDocument(mimeDetails);
        } else {
            microsoft365UtilsHelper.copyMoveDeleteOrUnreadMessages(authModel, graphClient, mailBoxId, receiverModel, messages);

            return microsoft365MessageHelper.getMessageCollectionAsDocument(messages);
        }
    }

}
