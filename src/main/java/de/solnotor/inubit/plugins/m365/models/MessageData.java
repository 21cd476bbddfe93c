/*
 * Holds only mail header name constants, for message id, reply-to, from and subject.
 */
package de.solnotor.inubit.plugins.m365.models;

public class MessageData {
    public static final String ID = "Message-ID";
    public static final String REPLY_TO = "Reply-To";
    public static final String FROM = "From";
    public static final String SUBJECT = "Subject";
}
