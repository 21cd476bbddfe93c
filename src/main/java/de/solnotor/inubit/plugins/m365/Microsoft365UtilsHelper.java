/*
 * Wraps Microsoft Graph mail calls for one mailbox user: it builds a client from client-secret
 * credentials and scopes, reads attachments or raw MIME text for a page of messages, and applies
 * post-receive actions to those messages. Every method takes the GraphServiceClient, user name or
 * models as arguments; the only shared state is the static logger. Methods that take a
 * MessageCollectionPage handle only its current page and never request further pages. Failures the
 * code detects are raised as Microsoft365Exception, mostly with message keys such as
 * "Error.Missing.MessageId".
 */
package de.solnotor.inubit.plugins.m365;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.CustomRequestBuilder;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageCopyParameterSet;
import com.microsoft.graph.models.MessageMoveParameterSet;
import com.microsoft.graph.models.ReferenceAttachment;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MessageCollectionPage;

import de.solnotor.inubit.plugins.m365.attachment.AttachmentData;
import de.solnotor.inubit.plugins.m365.attachment.MessageWithAttachment;
import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365ReceiverModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import okhttp3.Request;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * No instance fields exist, so a caller can reuse one helper for several clients; each call works
 * only on what it is given.
 */
public final class Microsoft365UtilsHelper {
  private static final Logger TRACER = LogManager.getLogger(Microsoft365UtilsHelper.class);

  /**
   * Build and return Microsoft graph client authenticated with parameter
   * provided by the {@code model}.
   *
   * @param model holds parameters to authenticate Microsoft graph client.
   * @return graph client
   * @throws Microsoft365Exception if unable to create graph client
   *                               using the given {@code model}.
   */
  public GraphServiceClient<Request> getGraphClient(Microsoft365AuthModel model) throws Microsoft365Exception {
    // Any exception from building the credential or client is caught here, including runtime ones
    // such as a null scope, and rethrown with the key "Error.Missing.GraphClient" and the original
    // as cause.
    try {
      TokenCredentialAuthProvider tokenCredAuthProvider = createTokenCredentialAuthProvider(model);
      return GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider).buildClient();
    } catch (Exception ex) {
      TRACER.error("Unable to build graph client.");
      throw new Microsoft365Exception("Error.Missing.GraphClient", ex);
    }
  }

  /**
   * Create a TokenCredentialAuthProvider that would be used by Microsoft graph
   * client to perform authentication.
   *
   * @param model POJO holding parameter values needed for authentication
   * @return Token credential authentication provider.
   */
  private TokenCredentialAuthProvider createTokenCredentialAuthProvider(Microsoft365AuthModel model) {
    TRACER.debug("Building graph client with model data {}", model.toPropertiesHandler().toString());
    ClientSecretCredential clientSecretCredential = createClientSecretCredential(model);
    // Scopes are split on single spaces, so "a b" gives two scopes, while "a  b" also yields an
    // empty string between them.
    return new TokenCredentialAuthProvider(Arrays.asList(model.getScope().split(" ")), clientSecretCredential);
  }

  /**
   * To create an Azure AD app client credentials to send in the credential methods
   * of Microsoft graph client.
   *
   * @param model holds necessary parameters to create client credential.
   * @return client credential.
   */
  public ClientSecretCredential createClientSecretCredential(Microsoft365AuthModel model) {
    TRACER.debug("Creating client secret credential for client {}", model.getClientID());
    // Client id, secret and tenant id all come from the same model; the builder only combines them
    // into one credential.
    return new ClientSecretCredentialBuilder().clientId(model.getClientID()).clientSecret(model.getClientSecret()).tenantId(model.getTenantGuid()).build();
  }

  /**
   * Addresses the attachment through the user's messages rather than a folder. Only
   * GraphServiceException is wrapped; other runtime failures pass through unchanged.
   */
  public Attachment getAttachmentFromAttachmentId(GraphServiceClient<Request> graphClient, String userName, String messageId, String attachmentId) throws Microsoft365Exception {
    try {
      return graphClient.users(userName).messages(messageId).attachments(attachmentId).buildRequest().get();
    } catch (GraphServiceException e) {
      throw new Microsoft365Exception("Unable to get attachment details for given attachment id.", e);
    }
  }

  /**
   * Function to get getAttachment Collection Page from the Graph client
   *
   * @param graphClient The graph client
   * @return AttachmentCollectionPage The Attachment Collection Page
   */
  private AttachmentCollectionPage getAttachmentCollection(GraphServiceClient<Request> graphClient, String userName, String mailBox, Message message) throws Microsoft365Exception {
    TRACER.debug("Trying to fetch attachment details.");
    // A message without an id cannot be addressed, so it is rejected before any request is sent.
    // The request path is user, folder, message, attachments, and callers use only its first page.
    if (message.id != null) {
      return graphClient.users(userName).mailFolders(mailBox).messages(message.id).attachments().buildRequest().get();
    } else {
      TRACER.debug("Attachment details unavailable.");
      throw new Microsoft365Exception("Unable to get attachment details.");
    }
  }

  /**
   * Get details of message with attachments such as filename, size, type and content.
   * Item attachments are requested again by attachment id and user name, reference
   * attachments only provide their attachment id as content.
   *
   * @param mailBox Mailbox folder containing the messages. Example: inbox.
   * @return list of MessageWithAttachment - POJO (plain old java object) containing details of message and attachment.
   */
  public List<MessageWithAttachment> getMessageWithAttachmentsDetails(GraphServiceClient<Request> graphClient, String userName, String mailBox, MessageCollectionPage messages) throws Microsoft365Exception {
    TRACER.debug("getMessageWithAttachmentsDetails()");
    List<MessageWithAttachment> messageAttachments = new ArrayList<>();
    // One attachment request is made per message. A missing id or a bad attachment aborts the
    // whole loop and nothing is returned, not even the messages already processed. A message with
    // no attachments still gets an entry with an empty attachment list.
    for (Message message : messages.getCurrentPage()) {
      messageAttachments.add(createMessageWithAttachmentDetails(graphClient, userName, message, getAttachmentCollection(graphClient, userName, mailBox, message).getCurrentPage()));
    }
    return messageAttachments;
  }

  /**
   * Create an instance of MessageWithAttachment class containing message and attachment data.
   *
   * @param message        the message object
   * @param attachmentList attachment objects containing attachment data
   * @return a message object
   * @throws Microsoft365Exception When a file attachment has no content.
   * @throws Microsoft365Exception When the attachment type is not supported.
   * @throws Microsoft365Exception When an item attachment cannot be fetched.
   */
  private MessageWithAttachment createMessageWithAttachmentDetails(GraphServiceClient<Request> graphClient, String userName, Message message, List<Attachment> attachmentList) throws Microsoft365Exception {
    TRACER.debug("Trying to fetch message with attachment.");
    List<AttachmentData> attachmentDataList = new ArrayList<>();
    for (final Attachment attachment : attachmentList) {
      // Size is boxed, so null becomes the empty string, while 2048 becomes "2048".
      String attachmentSize = Objects.requireNonNullElse(attachment.size, "").toString();
      String attachmentContent;
      if (attachment instanceof FileAttachment fileAttachment) {
        // A file attachment without bytes stops processing of every message in the page, not just
        // this one.
        if (fileAttachment.contentBytes == null) {
          throw new Microsoft365Exception("Error.Message.EmptyFileAttachment");
        }
        // The bytes may be binary, so they are written as Base64.
        attachmentContent = Base64.getEncoder().encodeToString(fileAttachment.contentBytes);
      } else if (attachment instanceof ItemAttachment) {
        //noinspection ConstantConditions -> message id was already checked when fetching the attachment collection
        Attachment itemAttachment = getAttachmentFromAttachmentId(graphClient, userName, message.id, attachment.id);
        // The content stored is the string form of the refetched attachment's additional data, not
        // any typed field, and the refetch uses the user-level message path instead of the folder
        // path.
        attachmentContent = itemAttachment.additionalDataManager().toString();
      } else if (attachment instanceof ReferenceAttachment) {
        // Reference attachments are not downloaded; their id stands in as the content.
        attachmentContent = attachment.id;
      } else {
        // Any other Attachment subtype ends processing with this key.
        throw new Microsoft365Exception("Error.Message.UnsupportedAttachmentType");
      }
      // Name, content type and the size string are taken from the listed attachment, not from the
      // refetched item.
      attachmentDataList.add(new AttachmentData(attachment.name, attachment.contentType, attachmentSize, attachmentContent));
    }
    return new MessageWithAttachment(message, attachmentDataList);
  }

  /**
   * Returns the id of a mail folder whose display name matches, or null when none does; callers
   * must handle null.
   */
  public String getAvailableMailFolderId(GraphServiceClient<Request> graphClient, Microsoft365AuthModel authModel, String folderName) throws Microsoft365Exception {
    TRACER.debug("getAvailableMailFolderId(): start");

    MailFolderCollectionPage mailFolders = graphClient.users(authModel.getUserName()).mailFolders().buildRequest().get();
    if (mailFolders == null) {
      TRACER.error("Unable to get mailbox folder list.");
      throw new Microsoft365Exception("Error.Missing.MailFolderList");
    }

    List<MailFolder> mailFolderList = mailFolders.getCurrentPage();
    // The whole folder list is logged at debug level, not a single id.
    TRACER.debug("Trying to read mail folder content of id {}", mailFolders.getCurrentPage());

    // Matching ignores case, so "archive" finds "Archive"; if several folders share the name, the
    // first in the page wins. Folders with a null display name never match, and a null folderName
    // throws.
    String mailFolderId = mailFolderList.stream().filter(mailFolder -> folderName.equalsIgnoreCase(mailFolder.displayName)).findFirst().map(mailFolder -> mailFolder.id).orElse(null);
    TRACER.debug("getAvailableMailFolderId(): end");
    return mailFolderId;
  }

  /**
   * Applies the receiver model's flags to each message in the current page, in the fixed order:
   * read flag, copy, move, delete.
   */
  public void copyMoveDeleteOrUnreadMessages(Microsoft365AuthModel authModel, GraphServiceClient<Request> graphClient, String mailBoxId, Microsoft365ReceiverModel receiverModel, MessageCollectionPage messages) throws Microsoft365Exception {

    boolean copy = receiverModel.isCopyMail();
    boolean move = receiverModel.isMoveMail();
    boolean delete = receiverModel.isDeleteMail();
    // The flag is named for not marking as read: true here leads markReadOrUnread to send
    // isRead=false.
    boolean markMessageUnread = receiverModel.isDontMarkMessageAsRead();

    TRACER.debug("receiveEmail(): Copy={}, move={}, delete={}, don't mark as read={}", copy, move, delete, markMessageUnread);

    // Messages before one with a missing id have already been changed when the exception is
    // thrown; those changes are not undone.
    for (Message message : messages.getCurrentPage()) {
      if (message.id != null) {

        // This runs for every message whatever the flags are, so each message is always patched
        // once.
        markReadOrUnread(authModel, graphClient, markMessageUnread, message);
        // Copy must run before move, because both address the message inside mailBoxId, which it
        // leaves once moved.
        copyMessage(authModel, graphClient, mailBoxId, copy, message, receiverModel);
        moveMessage(authModel, graphClient, mailBoxId, move, message, receiverModel);
        deleteMessage(authModel, graphClient, mailBoxId, delete, message);

      } else {
        TRACER.error("Message id is missing.");
        throw new Microsoft365Exception("Error.Missing.MessageId");
      }
    }
  }

  private String getDestinationDirectoryId(Microsoft365AuthModel authModel, GraphServiceClient<Request> graphClient, Microsoft365ReceiverModel receiverModel) throws Microsoft365Exception {
    // getDestinationMailBoxId returns null when no folder name matches; this turns that into an
    // exception.
    String destinationMailBoxId = getDestinationMailBoxId(authModel, graphClient, receiverModel);

    if (destinationMailBoxId == null) {
      TRACER.debug("Destination directory in the user mailbox does not exist.");
      throw new Microsoft365Exception("Destination directory in the user mailbox does not exist.");
    }

    return destinationMailBoxId;
  }

  private void copyMessage(Microsoft365AuthModel authModel, GraphServiceClient<Request> graphClient, String mailBoxId, boolean copy, Message message, Microsoft365ReceiverModel receiverModel) throws Microsoft365Exception {

    if (!copy) {
      return;
    }

    TRACER.debug("Copy mails, start with message id {}", message.id);

    // The destination is looked up again for every message, and a second time when move is also
    // enabled, each time listing the folders anew.
    String destinationMailboxId = getDestinationDirectoryId(authModel, graphClient, receiverModel);

    // Posts a copy action to the folder-scoped message path, naming the destination folder by id.
    graphClient.users(authModel.getUserName()).mailFolders(mailBoxId).messages(message.id).copy(MessageCopyParameterSet.newBuilder().withDestinationId(destinationMailboxId).build()).buildRequest().post();

    TRACER.debug("Copy mails, end with message id {}", message.id);
  }

  private void moveMessage(Microsoft365AuthModel authModel, GraphServiceClient<Request> graphClient, String mailBoxId, boolean move, Message message, Microsoft365ReceiverModel receiverModel) throws Microsoft365Exception {

    if (!move) {
      return;
    }

    TRACER.debug("Move mails, start with message id {}", message.id);
    String destinationMailboxId = getDestinationDirectoryId(authModel, graphClient, receiverModel);

    // Same path as copy, but the move action takes the message out of mailBoxId.
    graphClient.users(authModel.getUserName()).mailFolders(mailBoxId).messages(message.id).move(MessageMoveParameterSet.newBuilder().withDestinationId(destinationMailboxId).build()).buildRequest().post();

    TRACER.debug("Move mails, end with message id {}", message.id);
  }


  public String getDestinationMailBoxId(Microsoft365AuthModel authModel, GraphServiceClient<Request> graphClient, Microsoft365ReceiverModel receiverModel) throws Microsoft365Exception {

    TRACER.debug("getDestinationMailBoxId(): start");

    // Only an empty string is rejected here; a null value throws when isEmpty is called, and a
    // blank name passes and then usually fails as not found.
    if (receiverModel.getDestinationMailBox().isEmpty()) {
      throw new Microsoft365Exception("DestinationMailBox not provided");
    }

    String destinationMailBoxId = getAvailableMailFolderId(graphClient, authModel, receiverModel.getDestinationMailBox());
    TRACER.debug("getDestinationMailBoxId(): end. Destination mailbox id={}", destinationMailBoxId);
    return destinationMailBoxId;

  }

  private void markReadOrUnread(Microsoft365AuthModel authModel, GraphServiceClient<Request> graphClient, boolean markMessageUnread, Message message) {

    TRACER.debug("Mark message unread, start with message id {}. Read={}", message.id, message.isRead);
    // A fresh Message carries only isRead, so the patch body changes that one property and leaves
    // the rest of the message alone.
    Message tempMessage = new Message();
    tempMessage.isRead = !markMessageUnread;
    // This uses the user-level message path, so the folder id is not needed to set the flag.
    graphClient.users(authModel.getUserName()).messages(message.id).buildRequest().patch(tempMessage);
    // The Read value logged is still the one from the fetched message, not the value just sent.
    TRACER.debug("Mark message unread, end with message id {}. Read={}", message.id, message.isRead);
  }

  private void deleteMessage(Microsoft365AuthModel authModel, GraphServiceClient<Request> graphClient, String mailBoxId, boolean delete, Message message) {

    if (!delete) {
      return;
    }

    TRACER.debug("Delete mails start with message id {}", message.id);
    // Deletion addresses the message through mailBoxId, like copy and move.
    graphClient.users(authModel.getUserName()).mailFolders(mailBoxId).messages(message.id).buildRequest().delete();
    TRACER.debug("Delete mails end with message id {}", message.id);
  }

  public List<String> getMimeMessageDetails(GraphServiceClient<Request> graphClient, String userName, MessageCollectionPage messages) throws Microsoft365Exception {
    TRACER.debug("getMimeMessageDetails(): start");
    List<String> mimeMessages = new ArrayList<>();
    for (Message message : messages.getCurrentPage()) {
      if (message.id != null) {
        // The URL of an ordinary message request serves as the base; the "/$value" suffix asks for
        // raw MIME, for example .../users/u/messages/id/$value. requireNonNull throws if no URL is
        // built.
        String baseUrl = Objects.requireNonNull(graphClient.users(userName).messages(message.id).buildRequest().getRequestUrl()).toString();
        // No query options or headers are added to the download request.
        List<? extends Option> requestOptions = new ArrayList<>();
        CustomRequestBuilder<InputStream> downloadRequestBuilder = new CustomRequestBuilder<>(baseUrl + "/$value", graphClient, requestOptions, InputStream.class);
        // One download request is made per message; the stream is handed on and closed by
        // readMimeMessage.
        InputStream result = downloadRequestBuilder.buildRequest().get();
        mimeMessages.add(readMimeMessage(result));
      } else {
        TRACER.error("Message id is missing!");
        throw new Microsoft365Exception("Error.Missing.MessageId");
      }
    }
    TRACER.debug("getMimeMessageDetails(): end");
    return mimeMessages;
  }

  private String readMimeMessage(InputStream stream) throws Microsoft365Exception {
    try (stream) {
      // Lines are read as UTF-8 and rejoined with "\n", so "A\r\nB\r\n" becomes "A\nB", with CRLF
      // turned into LF and the final line end dropped.
      return String.join("\n", IOUtils.readLines(stream, StandardCharsets.UTF_8));
    } catch (IOException e) {
      // Only the key "IssueWithIO" is kept; the IOException is not attached as the cause.
      throw new Microsoft365Exception("IssueWithIO");
    }
  }
}
