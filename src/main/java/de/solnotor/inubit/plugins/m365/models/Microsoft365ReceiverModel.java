/*
 * Holds the mail retrieval settings that ReceiveEMail uses: source folder name, how many unread
 * messages to take, and the output form (attachments or raw MIME). It also holds the copy, move
 * and delete flags with their destination folder, and whether to leave messages unread. The model
 * is built either from explicit values or from an IBIS property handler. toPropertiesHandler
 * writes the values back under the same key constants.
 */
package de.solnotor.inubit.plugins.m365.models;

import com.inubit.ibis.utils.IBISPropertyHandler;

public class Microsoft365ReceiverModel {

    private static final String PROPERTY_MAIL_BOX = "mailBox";
    private static final String PROPERTY_MAIL_COUNT = "mailCount";
    private static final String PROPERTY_INCLUDE_ATTACHMENT = "includeAttachment";
    private static final String PROPERTY_OUTPUT_RAW_MIME = "showIBISRawMime";
    private static final String PROPERTY_DELETE_MAIL = "deleteMail";
    private static final String PROPERTY_COPY_MAIL = "copyMail";
    private static final String PROPERTY_MOVE_MAIL = "moveMail";
    private static final String PROPERTY_DESTINATION_MAIL_BOX = "destinationMailBox";
    private static final String PROPERTY_DONT_MARK_MESSAGE_AS_READ = "dontMarkMessageAsRead";

    /**
     * Only three settings have defaults. The remaining flags use getBoolProperty without a
     * default, and the destination folder has none.
     */
    private static final String DEFAULT_MAIL_BOX = "INBOX";
    private static final int DEFAULT_NO_OF_MAILS = 1;
    private static final boolean DEFAULT_INCLUDE_ATTACHMENT = false;

    private final String mailBox;
    /**
     * The count is kept as a string, exactly as read, and parsed only in getMailCount. A bad value
     * is therefore accepted here and fails later, when it is read.
     */
    private final String mailCount;
    private final boolean includeAttachment;
    private final boolean showIBISRawMime;
    private final boolean copyMail;
    private final boolean moveMail;
    private final boolean deleteMail;
    private final String destinationMailBox;
    private final boolean dontMarkMessageAsRead;

    public Microsoft365ReceiverModel(
            String mailBox,
            String mailCount,
            boolean includeAttachment,
            boolean showIBISRawMime,
            boolean copyMail,
            boolean moveMail,
            boolean deleteMail,
            String destinationMailBox,
            boolean dontMarkMessageAsRead) {
        this.mailBox = mailBox;
        this.mailCount = mailCount;
        this.includeAttachment = includeAttachment;
        this.showIBISRawMime = showIBISRawMime;
        this.copyMail = copyMail;
        this.moveMail = moveMail;
        this.deleteMail = deleteMail;
        this.destinationMailBox = destinationMailBox;
        this.dontMarkMessageAsRead = dontMarkMessageAsRead;
    }

    public Microsoft365ReceiverModel(IBISPropertyHandler propertyHandler) {
        this.mailBox = propertyHandler.getProperty(PROPERTY_MAIL_BOX, DEFAULT_MAIL_BOX);
        // The int default 1 applies when mailCount is unset; the handler returns a string either
        // way.
        this.mailCount = propertyHandler.getProperty(PROPERTY_MAIL_COUNT, DEFAULT_NO_OF_MAILS);
        this.includeAttachment = propertyHandler.getBoolProperty(PROPERTY_INCLUDE_ATTACHMENT, DEFAULT_INCLUDE_ATTACHMENT);
        // In ReceiveEMail this flag takes precedence over includeAttachment.
        this.showIBISRawMime = propertyHandler.getBoolProperty(PROPERTY_OUTPUT_RAW_MIME);
        this.copyMail = propertyHandler.getBoolProperty(PROPERTY_COPY_MAIL);
        this.moveMail = propertyHandler.getBoolProperty(PROPERTY_MOVE_MAIL);
        this.deleteMail = propertyHandler.getBoolProperty(PROPERTY_DELETE_MAIL);
        // The destination is read without a default. ReceiveEMail logs it, and the copy, move or
        // delete helper receives the whole model.
        this.destinationMailBox = propertyHandler.getProperty(PROPERTY_DESTINATION_MAIL_BOX);
        this.dontMarkMessageAsRead = propertyHandler.getBoolProperty(PROPERTY_DONT_MARK_MESSAGE_AS_READ);
    }

    public String getMailBox() {
        return this.mailBox;
    }

    /**
     * Parses on every call: "10" gives 10, which ReceiveEMail uses as the Graph top value. A null
     * or non-numeric string such as "ten" throws NumberFormatException.
     */
    public int getMailCount() {
        return Integer.parseInt(this.mailCount);
    }

    public boolean isIncludeAttachment() {
        return this.includeAttachment;
    }

    public boolean isShowIBISRawMime() {
        return this.showIBISRawMime;
    }

    public boolean isDeleteMail() {
        return this.deleteMail;
    }

    public boolean isCopyMail() {
        return this.copyMail;
    }

    public boolean isMoveMail() {
        return this.moveMail;
    }

    public String getDestinationMailBox() {
        return this.destinationMailBox;
    }

    public boolean isDontMarkMessageAsRead() {
        return dontMarkMessageAsRead;
    }

    /**
     * The count is written through getMailCount, so an unparsable count throws here too, and the
     * key holds the parsed int. The other values are written as held.
     */
    public IBISPropertyHandler toPropertiesHandler() {
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler();

        propertyHandler.setProperty(PROPERTY_MAIL_BOX, this.getMailBox());
        propertyHandler.setProperty(PROPERTY_MAIL_COUNT, this.getMailCount());
        propertyHandler.setProperty(PROPERTY_INCLUDE_ATTACHMENT, this.isIncludeAttachment());
        propertyHandler.setProperty(PROPERTY_OUTPUT_RAW_MIME, this.isShowIBISRawMime());
        propertyHandler.setProperty(PROPERTY_COPY_MAIL, this.isCopyMail());
        propertyHandler.setProperty(PROPERTY_MOVE_MAIL, this.isMoveMail());
        propertyHandler.setProperty(PROPERTY_DELETE_MAIL, this.isDeleteMail());
        propertyHandler.setProperty(PROPERTY_DESTINATION_MAIL_BOX, this.getDestinationMailBox());
        propertyHandler.setProperty(PROPERTY_DONT_MARK_MESSAGE_AS_READ, this.isDontMarkMessageAsRead());

        return propertyHandler;
    }

}
