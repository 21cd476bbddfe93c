/*
 * Immutable holder for one attachment's file name, content type, size and content, all kept as
 * strings and set once in the constructor. MessageWithAttachment keeps a list of these for each
 * message.
 */
package de.solnotor.inubit.plugins.m365.attachment;

public class AttachmentData {

    private final String fileName;
    private final String fileContentType;
    /**
     * The size is stored as a string, and nothing in this class parses it.
     */
    private final String fileContentSize;
    private final String fileContent;

    public AttachmentData(
        String fileName,
        String fileContentType,
        String fileContentSize,
        String fileContent) {
        this.fileName = fileName;
        this.fileContentType = fileContentType;
        this.fileContentSize = fileContentSize;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileContentType() {
        return fileContentType;
    }

    public String getFileContentSize() {
        return fileContentSize;
    }

    public String getFileContent() {
        return fileContent;
    }

}
