/*
 * Converts between Microsoft Graph Message objects and dom4j XML in both directions. For received
 * mail, buildMessage writes sender, recipient lists, subject, message id and body as child
 * elements. The getMessageElement overloads and the collection methods wrap those elements into a
 * "Messages" or "IBISRAWMimes" document. For sending, prepareMessage builds a Graph Message from
 * the sender model and reads its body or single attachment from the first input stream. The class
 * keeps no state besides its logger, so one instance can serve many calls.
 */
package de.solnotor.inubit.plugins.m365;

import com.inubit.ibis.utils.Encoder;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.AttachmentCollectionResponse;
import com.microsoft.graph.requests.MessageCollectionPage;

import de.solnotor.inubit.plugins.m365.attachment.AttachmentData;
import de.solnotor.inubit.plugins.m365.attachment.MessageWithAttachment;
import de.solnotor.inubit.plugins.m365.models.Microsoft365SenderModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Microsoft365MessageHelper {
    private static final Logger TRACER = LogManager.getLogger(Microsoft365MessageHelper.class);

    // XML element identifiers
    public static final String PROP_MAIL_MESSAGE = "Message";

    public static final String PROP_MAIL_FROM = "From";

    public static final String PROP_MAIL_TO = "To";

    public static final String PROP_MAIL_CC = "Cc";

    public static final String PROP_MAIL_BCC = "Bcc";

    public static final String PROP_MAIL_REPLY_TO = "ReplyTo";

    public static final String PROP_MAIL_SUBJECT = "Subject";

    public static final String PROP_MAIL_MESSAGE_ID = "Message-Id";

    public static final String PROP_MAIL_MESSAGE_BODY = "MessageBody";

    /**
     * Creates a detached "Message" element, so the caller decides which document or parent it ends
     * up in.
     */
    public Element getMessageElement(Message msg) {
        Element rootElement = DocumentHelper.createElement(PROP_MAIL_MESSAGE);
        return buildMessage(msg, rootElement);
    }

    /**
     * Fills the given element in a fixed order: From, the optional recipient lists, then Subject,
     * Message-Id and MessageBody. A message whose from field is null fails here with a
     * NullPointerException.
     */
    private Element buildMessage(Message msg, Element messageElement) {
        Element fromElement = messageElement.addElement(PROP_MAIL_FROM);
        // A sender without an email address is written as an empty string.
        if (Objects.requireNonNull(msg.from).emailAddress != null) {
            fromElement.setText(Objects.requireNonNull(msg.from.emailAddress).address);
        } else {
            fromElement.setText("");
        }
        // Each recipient list gets an element only when it is non-null and non-empty, so consumers
        // must treat a missing To, Cc, Bcc or ReplyTo element as "no recipients".
        if (msg.toRecipients != null && !msg.toRecipients.isEmpty()) {
            Element toElement = messageElement.addElement(PROP_MAIL_TO);
            toElement.addText(getRecipients(msg.toRecipients));
        }
        if(msg.ccRecipients != null && !msg.ccRecipients.isEmpty()) {
            Element ccElement = messageElement.addElement(PROP_MAIL_CC);
            ccElement.addText(getRecipients(msg.ccRecipients));
        }
        if(msg.bccRecipients != null && !msg.bccRecipients.isEmpty()) {
            Element bccElement = messageElement.addElement(PROP_MAIL_BCC);
            bccElement.addText(getRecipients(msg.bccRecipients));
        }
        if(msg.replyTo != null && !msg.replyTo.isEmpty()) {
            Element replyToElement = messageElement.addElement(PROP_MAIL_REPLY_TO);
            replyToElement.addText(getRecipients(msg.replyTo));
        }
        Element subjectElement = messageElement.addElement(PROP_MAIL_SUBJECT);
        subjectElement.setText(msg.subject);
        Element messageIdElement = messageElement.addElement(PROP_MAIL_MESSAGE_ID);
        // A message without an internet message id gets an empty Message-Id element rather than no
        // element.
        messageIdElement.setText(Objects.requireNonNullElse(msg.internetMessageId, ""));
        Element messageBodyElement = messageElement.addElement(PROP_MAIL_MESSAGE_BODY);
        // The full body is preferred over the preview, which is only its first characters. A
        // message with neither throws.
        messageBodyElement.setText(Objects.requireNonNullElse(msg.body == null ? null : msg.body.content, msg.bodyPreview));
        TRACER.debug("Message as xml " + messageElement.asXML());
        return messageElement;
    }


    /**
     * Joins the recipients' addresses with ";". For example, two recipients a@x and b@y give
     * "a@x;b@y". A recipient without an email address throws NullPointerException.
     */
    private String getRecipients(List<Recipient> recipientList) {
        StringJoiner recipients = new StringJoiner(";");
        if (!recipientList.isEmpty()) {
            for (Recipient recipient : recipientList)
                recipients.add(Objects.requireNonNull(recipient.emailAddress).address);
        }
        return recipients.toString();
    }

    /**
     * Builds the same element as getMessageElement(Message) and then appends an "Attachments"
     * block when the attachment list is non-null. A non-null but empty list still produces an
     * empty Attachments element.
     */
    public Element getMessageElement(MessageWithAttachment messageWithAttachment) {
        Element messageElement = DocumentHelper.createElement(PROP_MAIL_MESSAGE);
        buildMessage(messageWithAttachment.getMessage(), messageElement);
        // Add the message attachments
        if (messageWithAttachment.getAttachmentDataList() != null) {
            Element attachments = messageElement.addElement("Attachments");
            // Attachments are numbered from 1 in list order. For example, the second attachment
            // gets id="2".
            int i = 0;
            for (AttachmentData attachmentData: messageWithAttachment.getAttachmentDataList()) {
                Element attachment = attachments.addElement("Attachment");
                i = i + 1;
                attachment.addAttribute("id", String.valueOf(i));
                Element contentType = attachment.addElement("ContentType");
                contentType.setText(attachmentData.getFileContentType());
                Element contentSize = attachment.addElement("ContentSize");
                contentSize.setText(attachmentData.getFileContentSize());
                Element fileContent = attachment.addElement("FileContent");
                fileContent.setText(attachmentData.getFileContent());
            }
        }else {
            TRACER.debug("Message has no attachment data.");
        }
        TRACER.debug("Message with attachment as xml " + messageElement.asXML());
        return messageElement;
    }

    /**
     * Builds the outgoing message from the configured addresses. To is always set, possibly as an
     * empty list. Cc, Bcc and ReplyTo are set only when their configured strings are non-empty;
     * these getters must not return null, or isEmpty throws.
     */
    public Message prepareMessage(Microsoft365SenderModel microsoft365SenderModel, InputStream[] inputMessage) throws Microsoft365Exception {
        Message msg = new Message();
        msg.subject = microsoft365SenderModel.getMailSubject();
        msg.from = getRecipient(microsoft365SenderModel.getMailFrom());
        msg.toRecipients = getRecipientList(microsoft365SenderModel.getMailTo());
        // Add CC if configured
        if (!microsoft365SenderModel.getMailCc().isEmpty())
            msg.ccRecipients = getRecipientList(microsoft365SenderModel.getMailCc());
        // Add BCC if configured
        if (!microsoft365SenderModel.getMailBcc().isEmpty())
            msg.bccRecipients = getRecipientList(microsoft365SenderModel.getMailBcc());
        // Add ReplyTo if configured
        if (!microsoft365SenderModel.getMailReplyTo().isEmpty())
            msg.replyTo = getRecipientList(microsoft365SenderModel.getMailReplyTo());
        // Add MessageAttachment if configured
        if (microsoft365SenderModel.isIncludeMailAttachment()) {
            // The attachment is built before the body. This order matters because only one of the
            // two reads inputMessage[0], so the stream is consumed at most once.
            msg.hasAttachments = true;
            // The attachment content is read from inputMessage[0]; the body is the configured text.
            msg.attachments = getMessageAttachment(microsoft365SenderModel, inputMessage);
        }
        // add isDeliveryReceiptRequested if configured
        if (microsoft365SenderModel.isDeliveryStatusNotification())
            msg.isDeliveryReceiptRequested = true;
        // Add message content
        msg.body = getMailItemBody(microsoft365SenderModel,inputMessage);
        TRACER.debug("Prepared Message :: " + msg);
        return msg;
    }

    /**
     * Wraps exactly one file attachment in a page built from a response object. No request builder
     * is passed, so the page has nothing more to fetch.
     */
    private AttachmentCollectionPage getMessageAttachment(Microsoft365SenderModel microsoft365SenderModel, InputStream[] inputMessage)
            throws Microsoft365Exception {
        AttachmentCollectionResponse attachmentCollectionResponse = new AttachmentCollectionResponse();
        attachmentCollectionResponse.value = Collections.singletonList(
                getFileAttachment(microsoft365SenderModel, inputMessage));
        return new AttachmentCollectionPage(attachmentCollectionResponse, null);
    }

    /**
     * The content type is always text/plain whatever the stream holds. The bytes come from
     * Base64-decoding the text that Encoder.encode produces from the stream. Any failure during
     * these steps, including reading the stream, surfaces as Microsoft365Exception with the cause
     * attached.
     */
    private FileAttachment getFileAttachment(Microsoft365SenderModel microsoft365SenderModel, InputStream[] inputMessage)
            throws Microsoft365Exception {
        try {
            FileAttachment fileAttachment = new FileAttachment();
            fileAttachment.name = microsoft365SenderModel.getMailAttachmentName();
            fileAttachment.contentType = "text/plain";
            fileAttachment.contentBytes = Base64.getDecoder().decode(Encoder.encode(inputMessage[0]));
            fileAttachment.oDataType = "#microsoft.graph.fileAttachment";
            return fileAttachment;
        } catch (Exception ex) {
            TRACER.error("Unable to read input stream :: " + ex);
            throw new Microsoft365Exception("Unable to read input stream", ex);
        }
    }

    /**
     * A configured content type of "TEXT" in any letter case, such as "text", gives a plain-text
     * body. Every other value, including "Html" or an empty string, gives HTML.
     */
    private ItemBody getMailItemBody(Microsoft365SenderModel microsoft365SenderModel, InputStream[] inputMessage) {
        ItemBody itemBody = new ItemBody();
        if (microsoft365SenderModel.getMailBodyContentType().equalsIgnoreCase("TEXT")) {
            itemBody.contentType = BodyType.TEXT;
            TRACER.debug("Messages contentType set to :: TEXT");
        } else {
            itemBody.contentType = BodyType.HTML;
            TRACER.debug("Messages contentType set to :: HTML");
        }
        // The input stream takes precedence unless it is sent as attachment; the configured body
        // text is used then, or when inputMessage[0] is null.
        if (inputMessage[0] != null && !microsoft365SenderModel.isIncludeMailAttachment()) {
            // Bytes are turned back into a String with the platform default charset. Unlike
            // getFileAttachment, a failure here is not wrapped in Microsoft365Exception.
            itemBody.content = new String(Base64.getDecoder().decode(Encoder.encode(inputMessage[0])));
        } else {
            itemBody.content = microsoft365SenderModel.getMailBodyContent();
        }
        return itemBody;
    }

    private Recipient getRecipient(String mailRecipient) {
        Recipient recipient = new Recipient();
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.address = mailRecipient;
        recipient.emailAddress = emailAddress;

        return recipient;
    }

    /**
     * Splits on ";" and makes one recipient per piece without trimming. For example, "a@x;b@y"
     * gives two recipients, "a@x;" gives one because String.split drops trailing empty strings,
     * and "a@x; b@y" keeps the leading space in the second address. An empty string gives an empty
     * list.
     */
    private List<Recipient> getRecipientList(String recipientDetails) {
        List<Recipient> recipients = new ArrayList<>();
        if (!recipientDetails.isEmpty()) {
            String[] recipientList = recipientDetails.split(";");
            for (String s : recipientList) recipients.add(getRecipient(s));
        }
        return recipients;
    }


    /**
     * @param message Message object.
     * @return Document with the content.
     */
    public Document getMessageAsDocument(Message message) {
        return DocumentHelper.createDocument(getMessageElement(message));
    }

    /**
     *
     * @param messages List of Messages.
     * @return Document with the messages.
     */
    public Document getMessageCollectionAsDocument(MessageCollectionPage messages) {
        // Only the current page of the collection is converted; further pages are not requested
        // here.
        Document document = DocumentHelper.createDocument(DocumentHelper
                .createElement("Messages"));
        Element rootElement = document.getRootElement();
        messages.getCurrentPage().forEach(msg -> rootElement.add(getMessageElement(msg)));
        TRACER.debug("Messages collection as xml " + document.asXML());
        return document;
    }
    // convert the message having attachment into document
    public Document getMessageCollectionAsDocument(List<MessageWithAttachment> messageAttachmentList) {
        Document document = DocumentHelper.createDocument(DocumentHelper
                .createElement("Messages"));
        Element rootElement = document.getRootElement();
        messageAttachmentList.forEach(messageAttachment -> rootElement.add(getMessageElement(messageAttachment)));
        TRACER.debug("Messages collection with attachment as xml " + document.asXML());
        return document;
    }

    /**
     * Each raw MIME string becomes a "RAW-MIME" child of the "IBISRAWMimes" root, in list order.
     */
    public Document getMimeMessageCollectionAsDocument(List<String> mimeMessagesList) {
        Element rootElement = DocumentHelper.createElement("IBISRAWMimes");
        mimeMessagesList.forEach(message -> addMessageElement(rootElement, message));
        return DocumentHelper.createDocument(rootElement);
    }

    private void addMessageElement(Element parentElement, String message) {
        Element mimeMessage = parentElement.addElement("RAW-MIME");
        // Wrapping the text in CDATA keeps the MIME content from being escaped as XML markup.
        CDATA cDataContent = DocumentHelper.createCDATA(message);
        mimeMessage.add(cDataContent);
    }
}
