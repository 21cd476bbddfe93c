/*
 * Holds the settings for one outgoing mail: sender, to, cc, bcc and reply-to addresses, subject,
 * body content type and content. It also holds whether to attach data and under what file name,
 * plus a delivery status notification flag. SendEMail builds it from the module properties and
 * checks mailFrom against the authenticated user. It then passes the model with the input streams
 * to the message helper that builds the Graph Message. toPropertiesHandler writes the values back
 * under the keys the reading constructor uses.
 */
package de.solnotor.inubit.plugins.m365.models;

import com.inubit.ibis.utils.IBISPropertyHandler;

public class Microsoft365SenderModel {

    private static final String PROPERTY_MAIL_FROM = "mailFrom";
    private static final String PROPERTY_MAIL_TO = "mailTo";
    private static final String PROPERTY_MAIL_CC = "mailCc";
    private static final String PROPERTY_MAIL_BCC = "mailBcc";
    private static final String PROPERTY_MAIL_REPLY_TO = "mailReplyTo";
    private static final String PROPERTY_MAIL_INCLUDE_ATTACHMENT = "includeMailAttachment";
    private static final String PROPERTY_MAIL_ATTACHMENT = "mailAttachmentName";
    private static final String PROPERTY_MAIL_SUBJECT = "mailSubject";
    private static final String PROPERTY_MAIL_BODY_CONTENT_TYPE = "mailBodyContentType";
    private static final String PROPERTY_MAIL_BODY_CONTENT = "mailBodyContent";
    private static final String PROPERTY_MAIL_DSN_STATUS = "deliveryStatusNotification";

    /**
     * This is the only default in the class: the attachment name falls back to Data.txt when
     * mailAttachmentName is unset, whether or not the attachment flag is on.
     */
    private static final String DEFAULT_MAIL_ATTACHMENT_FILE_NAME = "Data.txt";

    private final String mailFrom;
    /**
     * Recipient fields are raw strings as configured; this class does not split or validate the
     * addresses.
     */
    private final String mailTo;
    private final String mailCc;
    private final String mailBcc;
    private final String mailReplyTo;
    private final boolean includeMailAttachment;
    private final String mailAttachmentName;
    private final String mailSubject;
    private final String mailBodyContentType;
    private final String mailBodyContent;
    private final boolean deliveryStatusNotification;

    /**
     * Parameter order differs from field order: mailBodyContentType comes sixth, before
     * includeMailAttachment, and mailBodyContent follows mailSubject. Positional callers must keep
     * this order, because several neighbouring parameters are plain strings and a swap would still
     * compile.
     */
    public Microsoft365SenderModel(
        String mailFrom,
        String mailTo,
        String mailCc,
        String mailBcc,
        String mailReplyTo,
        String mailBodyContentType,
        boolean includeMailAttachment,
        String mailAttachmentName,
        String mailSubject,
        String mailBodyContent,
        boolean deliveryStatusNotification) {
        this.mailFrom = mailFrom;
        this.mailTo = mailTo;
        this.mailCc = mailCc;
        this.mailBcc = mailBcc;
        this.mailReplyTo = mailReplyTo;
        this.mailBodyContentType = mailBodyContentType;
        this.includeMailAttachment = includeMailAttachment;
        this.mailAttachmentName = mailAttachmentName;
        this.mailSubject = mailSubject;
        this.mailBodyContent = mailBodyContent;
        this.deliveryStatusNotification = deliveryStatusNotification;
    }

    /**
     * Every setting except the attachment name is read without a default; the two flags go through
     * getBoolProperty.
     */
    public Microsoft365SenderModel(IBISPropertyHandler propertyHandler) {
        this.mailFrom = propertyHandler.getProperty(PROPERTY_MAIL_FROM);
        this.mailTo = propertyHandler.getProperty(PROPERTY_MAIL_TO);
        this.mailCc = propertyHandler.getProperty(PROPERTY_MAIL_CC);
        this.mailBcc = propertyHandler.getProperty(PROPERTY_MAIL_BCC);
        this.mailReplyTo = propertyHandler.getProperty(PROPERTY_MAIL_REPLY_TO);
        this.includeMailAttachment = propertyHandler.getBoolProperty(PROPERTY_MAIL_INCLUDE_ATTACHMENT);
        this.mailAttachmentName = propertyHandler.getProperty(PROPERTY_MAIL_ATTACHMENT, DEFAULT_MAIL_ATTACHMENT_FILE_NAME);
        this.mailSubject = propertyHandler.getProperty(PROPERTY_MAIL_SUBJECT);
        this.mailBodyContentType = propertyHandler.getProperty(PROPERTY_MAIL_BODY_CONTENT_TYPE);
        this.mailBodyContent = propertyHandler.getProperty(PROPERTY_MAIL_BODY_CONTENT);
        this.deliveryStatusNotification = propertyHandler.getBoolProperty(PROPERTY_MAIL_DSN_STATUS);
    }

    /**
     * SendEMail compares this value to the authenticated user name, ignoring case, and refuses to
     * send when they differ.
     */
    public String getMailFrom() {
        return this.mailFrom;
    }

    public String getMailTo() {
        return this.mailTo;
    }

    public String getMailCc() {
        return this.mailCc;
    }

    public String getMailBcc() {
        return this.mailBcc;
    }

    public String getMailReplyTo() {
        return this.mailReplyTo;
    }

    public boolean isIncludeMailAttachment() {
        return this.includeMailAttachment;
    }

    public String getMailAttachmentName() {
        return this.mailAttachmentName;
    }

    public String getMailSubject() {
        return this.mailSubject;
    }

    public String getMailBodyContentType() {
        return this.mailBodyContentType;
    }

    public String getMailBodyContent() {
        return this.mailBodyContent;
    }

    public boolean isDeliveryStatusNotification() {
        return this.deliveryStatusNotification;
    }

    /**
     * Builds a new handler on every call and sets every key this class reads. mailAttachmentName
     * carries the name as resolved, for example Data.txt when it was unset.
     */
    public IBISPropertyHandler toPropertiesHandler() {
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler();

        propertyHandler.setProperty(PROPERTY_MAIL_FROM, this.getMailFrom());
        propertyHandler.setProperty(PROPERTY_MAIL_TO, this.getMailTo());
        propertyHandler.setProperty(PROPERTY_MAIL_SUBJECT, this.getMailSubject());
        propertyHandler.setProperty(PROPERTY_MAIL_BODY_CONTENT_TYPE, this.getMailBodyContentType());
        propertyHandler.setProperty(PROPERTY_MAIL_FROM, this.getMailFrom());
        propertyHandler.setProperty(PROPERTY_MAIL_TO, this.getMailTo());
        propertyHandler.setProperty(PROPERTY_MAIL_CC, this.getMailCc());
        propertyHandler.setProperty(PROPERTY_MAIL_BCC, this.getMailBcc());
        propertyHandler.setProperty(PROPERTY_MAIL_REPLY_TO, this.getMailReplyTo());
        propertyHandler.setProperty(PROPERTY_MAIL_INCLUDE_ATTACHMENT, this.isIncludeMailAttachment());
        propertyHandler.setProperty(PROPERTY_MAIL_ATTACHMENT, this.getMailAttachmentName());
        propertyHandler.setProperty(PROPERTY_MAIL_SUBJECT, this.getMailSubject());
        propertyHandler.setProperty(PROPERTY_MAIL_BODY_CONTENT, this.getMailBodyContent());
        propertyHandler.setProperty(PROPERTY_MAIL_DSN_STATUS, this.isDeliveryStatusNotification());

        return propertyHandler;
    }
}
