/*
 * Pairs one Graph Message with its attachment data; ReceiveEMail gets a list of these when
 * attachments are requested. The list reference is stored as passed, not copied.
 */
package de.solnotor.inubit.plugins.m365.attachment;

import com.microsoft.graph.models.Message;

import java.util.List;

public class MessageWithAttachment {

    private final Message message;
    private final List<AttachmentData> attachmentDataList;

    public MessageWithAttachment(Message message, List<AttachmentData> attachmentDataList) {
        this.message = message;
        this.attachmentDataList = attachmentDataList;
    }

    public Message getMessage() {
        return message;
    }

    public List<AttachmentData> getAttachmentDataList() {
        return attachmentDataList;
    }
}
