/*
 * Runs the plug-in's SendEMail and ReceiveEMail actions end to end against GraphStandIn, which is
 * started once for the class. Each test checks both the XML the plug-in writes and the mailboxes
 * themselves, read through a Graph client built from the same credentials. execute turns an
 * authorization model plus a sender or receiver model into one serialized property string, passes
 * it to plugin.execute and parses the single output; send, receive and folder wrap it for the
 * common cases. Every test makes fresh addresses with a random suffix, and the assertions on exact
 * folder contents rely on each test's mailboxes starting empty.
 */
package de.solnotor.inubit.plugins.m365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inubit.ibis.common.IBISClient;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.utils.IBISPropertyHandler;
import com.inubit.ibis.utils.InubitException;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.ReferenceAttachment;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;

import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365ReceiverModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365SenderModel;
import de.solnotor.inubit.plugins.m365.ui.Microsoft365WizardPanel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.GraphStandIn;

/**
 * The plug-in's jobs against the Graph and sign-in stand-in in stubs/, which the JVM reaches
 * through the hosts file and trust store that the pom names.
 */
class Microsoft365MailTest {
    private static final String SCOPE = "https://graph.microsoft.com/.default";

    /**
     * JUnit makes a new instance of the test class for each test method by default, so each test
     * gets its own plugin.
     */
    private final Microsoft365Plugin plugin = new Microsoft365Plugin();

    /**
     * Runs once before any test in the class. Nothing here stops GraphStandIn afterwards; only the
     * connection test stops it, and that test restarts it.
     */
    @BeforeAll
    static void startStandIn() throws Exception {
        GraphStandIn.start();
    }

    private static String user(String name) {
        return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /**
     * ISO-8859-1 turns each character below 256 into one byte, and any other character into '?'.
     * The inputs here are plain ASCII, so their bytes are the same as in UTF-8.
     */
    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Only the action and the user vary; the client id, secret, tenant and scope are the same for
     * every call, including the Graph client that graph builds.
     */
    private static Microsoft365AuthModel auth(String action, String user) {
        return new Microsoft365AuthModel(action, "client-1", "secret-1", "tenant-1", user, SCOPE);
    }

    /**
     * The authorization settings are wrapped in a ModulePropertyHandler, and the action's settings
     * are then set on it before everything is saved as one string. That same string feeds both
     * property inputs. Whatever the plug-in writes to the two property outputs is discarded. The
     * first output is decoded as UTF-8 and parsed, so a test fails with a parse error if the
     * plug-in writes anything other than an XML document.
     */
    private Document execute(String action, String user, IBISPropertyHandler settings, String input) throws Exception {
        ModulePropertyHandler module = new ModulePropertyHandler(auth(action, user).toPropertiesHandler());
        module.setProperties(settings);
        String properties = module.saveToString();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // One input, two property streams, one output and two property outputs: the shapes the
        // plug-in accepts. Microsoft365PluginTest checks the messages it gives for wrong shapes.
        plugin.execute(new InputStream[] {stream(input)}, new InputStream[] {stream(properties), stream(properties)},
                new OutputStream[] {output}, new OutputStream[] {new ByteArrayOutputStream(), new ByteArrayOutputStream()});
        return DocumentHelper.parseText(output.toString(StandardCharsets.UTF_8));
    }

    /**
     * The configured body is empty, so the input becomes the message body, as the receive tests
     * check. When attach is true, the input is also attached as report.csv.
     */
    private Document send(String user, String to, String subject, boolean attach, String input) throws Exception {
        return execute("SendEMail", user, new Microsoft365SenderModel(user, to, "", "", "", "TEXT", attach, "report.csv", subject, "", false)
                .toPropertiesHandler(), input);
    }

    /**
     * ReceiveEMail reads no input, so an empty string is passed.
     */
    private Document receive(String user, Microsoft365ReceiverModel receiver) throws Exception {
        return execute("ReceiveEMail", user, receiver.toPropertiesHandler(), "");
    }

    /**
     * Returns the Subject of each Message child of the root, in document order. The list is empty
     * when the output holds no Message.
     */
    private static List<String> subjects(Document messages) {
        return messages.getRootElement().elements("Message").stream().map(message -> message.elementText("Subject")).toList();
    }

    /**
     * Uses the plug-in's own helper, so the test reads mailboxes with the same credentials that
     * execute uses. The action name plays no part in building the client.
     */
    private static GraphServiceClient<Request> graph(String user) throws Microsoft365Exception {
        return new Microsoft365UtilsHelper().getGraphClient(auth("", user));
    }

    /**
     * folder takes Graph's well-known folder names such as "inbox", "sentitems", "archive" and
     * "junkemail". Only the first page is returned, which is enough for the few messages a test
     * creates.
     */
    private static List<Message> folder(String user, String folder) throws Microsoft365Exception {
        return graph(user).users(user).mailFolders(folder).messages().buildRequest().get().getCurrentPage();
    }

    @Test
    void sendEMailDeliversToEachRecipientAndTheSentItems() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        String carol = user("carol");
        String erin = user("erin");
        // The arguments are From, To, Cc, Bcc and Reply-To, then the TEXT body type and no
        // attachment. "Data.txt" goes unused because nothing is attached. Then come the subject,
        // an empty configured body and a delivery notification. Because the body is empty, the
        // input "Hello Bob" becomes the body.
        Document sent = execute("SendEMail", alice,
                new Microsoft365SenderModel(alice, bob, carol, erin, "dave@example.com", "TEXT", false, "Data.txt", "Quarterly report", "", true)
                        .toPropertiesHandler(), "Hello Bob");

        Element message = sent.getRootElement();
        // All seven fields are compared as one list, so a failure shows every field at once.
        assertEquals(List.of(alice, bob, carol, erin, "dave@example.com", "Quarterly report", "Hello Bob"),
                List.of(message.elementText("From"), message.elementText("To"), message.elementText("Cc"), message.elementText("Bcc"),
                        message.elementText("ReplyTo"), message.elementText("Subject"), message.elementText("MessageBody")));
        // The Bcc address must receive the mail like the To and Cc addresses do.
        for (String recipient : List.of(bob, carol, erin)) {
            Message delivered = folder(recipient, "inbox").get(0);
            assertEquals("Quarterly report", delivered.subject);
            assertEquals("dave@example.com", delivered.replyTo.get(0).emailAddress.address);
            // The delivery notification flag set in the sender model must arrive as a delivery
            // receipt request on each delivered copy.
            assertTrue(delivered.isDeliveryReceiptRequested);
            assertFalse(delivered.isRead);
        }
        // There must be exactly one item in the sender's Sent Items, so the plug-in must not save
        // the mail a second time.
        assertEquals(List.of("Quarterly report"), folder(alice, "sentitems").stream().map(sentItem -> sentItem.subject).toList());
    }

    @Test
    void sendEMailAttachesTheInputUnderTheConfiguredName() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        // Here the configured body is not empty, so it becomes the message body, and the input
        // "a;b;c" arrives only as the attachment.
        execute("SendEMail", alice, new Microsoft365SenderModel(alice, bob, "", "", "", "TEXT", true, "report.csv", "With attachment",
                "The report is attached.", false).toPropertiesHandler(), "a;b;c");

        Message delivered = folder(bob, "inbox").get(0);
        assertEquals("The report is attached.", delivered.body.content);
        // The attachments are fetched through their own request on the delivered message's id.
        List<Attachment> attachments = graph(bob).users(bob).messages(delivered.id).attachments().buildRequest().get().getCurrentPage();
        assertEquals("report.csv", attachments.get(0).name);
        // contentBytes holds the raw attachment bytes. Decoding them as UTF-8 must give back the
        // input unchanged.
        assertEquals("a;b;c", new String(((FileAttachment) attachments.get(0)).contentBytes, StandardCharsets.UTF_8));
    }

    @Test
    void sendEMailRefusesASenderOtherThanTheAuthorizedUser() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        // The From address differs from the user that execute signs in as.
        Microsoft365SenderModel sender = new Microsoft365SenderModel("mallory@example.com", bob, "", "", "", "TEXT", false, "Data.txt", "Hi", "", false);

        InubitException error = assertThrows(InubitException.class, () -> execute("SendEMail", alice, sender.toPropertiesHandler(), "Hi"));
        assertEquals("The sender must be the authorized user.", error.getMessage());
        // An empty inbox shows that the refusal happens before anything is sent.
        assertEquals(List.of(), folder(bob, "inbox"));
    }

    @Test
    void receiveEMailReturnsUnreadMailUpToTheCountAndMarksItRead() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        // Each body repeats its sentence 30 times, giving 420 to 450 characters. That is longer
        // than Graph's 255-character body preview, so the check on MessageBody fails if the
        // preview is returned instead of the full body.
        for (String subject : List.of("First", "Second", "Third")) {
            send(alice, bob, subject, false, ("Body of " + subject + ".").repeat(30));
        }
        // The arguments are folder, count, attachments, raw MIME, copy, move, delete, destination
        // folder and "don't mark as read". The two models differ only in the last one.
        Microsoft365ReceiverModel keepUnread = new Microsoft365ReceiverModel("INBOX", "2", false, false, false, false, false, "", true);
        Microsoft365ReceiverModel markRead = new Microsoft365ReceiverModel("INBOX", "2", false, false, false, false, false, "", false);

        Document first = receive(bob, keepUnread);
        assertEquals(2, subjects(first).size());
        // The test does not fix which two of the three mails come back, so the expected body is
        // built from whichever subject came first.
        assertEquals(("Body of " + subjects(first).get(0) + ".").repeat(30), first.getRootElement().element("Message").elementText("MessageBody"));
        // Receiving twice without marking keeps all three mails unread, so the same two subjects
        // come back in the same order. Marking them read on the next call still returns those two.
        // After that only the third mail remains, and finally nothing does.
        assertEquals(subjects(first), subjects(receive(bob, keepUnread)));
        assertEquals(subjects(first), subjects(receive(bob, markRead)));
        List<String> rest = subjects(receive(bob, markRead));
        assertEquals(1, rest.size());
        assertFalse(subjects(first).contains(rest.get(0)));
        assertEquals(List.of(), subjects(receive(bob, markRead)));
    }

    @Test
    void receiveEMailListsFileItemAndReferenceAttachments() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        // The mail is sent directly through Graph rather than through the plug-in, so it can carry
        // a file, an item and a reference attachment. Each oDataType is set so the serialized
        // request tells the three kinds apart.
        FileAttachment file = new FileAttachment();
        file.oDataType = "#microsoft.graph.fileAttachment";
        file.name = "logo.png";
        file.contentType = "image/png";
        // The array holds 12 bytes, which is why ContentSize must report "12".
        file.contentBytes = new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, (byte) 0xfe, (byte) 0x80, 13, 10, 26, 10};
        Message attachedMessage = new Message();
        attachedMessage.oDataType = "#microsoft.graph.message";
        attachedMessage.subject = "Attached mail";
        ItemAttachment item = new ItemAttachment();
        item.oDataType = "#microsoft.graph.itemAttachment";
        item.name = "Attached mail";
        item.contentType = "message/rfc822";
        item.item = attachedMessage;
        ReferenceAttachment reference = new ReferenceAttachment();
        reference.oDataType = "#microsoft.graph.referenceAttachment";
        reference.name = "Shared file";
        reference.contentType = "text/plain";
        Message message = new Message();
        message.subject = "Three attachments";
        message.toRecipients = List.of(recipient(bob));
        // A null next-page request builder gives a single page holding all three attachments,
        // which are sent inside the message.
        message.attachments = new AttachmentCollectionPage(List.of(file, item, reference), null);
        graph(alice).users(alice).sendMail(UserSendMailParameterSet.newBuilder().withMessage(message).withSaveToSentItems(false).build()).buildRequest().post();

        // Only "include attachments" is set, with a count of one, since the inbox holds one mail.
        Document received = receive(bob, new Microsoft365ReceiverModel("INBOX", "1", true, false, false, false, false, "", false));
        List<Element> attachments = received.getRootElement().element("Message").element("Attachments").elements("Attachment");
        assertEquals(3, attachments.size());
        // The attachments are listed in the order they were sent. The file content must be the
        // Base64 form of exactly the bytes that were sent.
        assertEquals(Base64.getEncoder().encodeToString(file.contentBytes), attachments.get(0).elementText("FileContent"));
        assertEquals("image/png", attachments.get(0).elementText("ContentType"));
        assertEquals("12", attachments.get(0).elementText("ContentSize"));
        // For the item attachment, only a non-empty FileContent is required; its exact form is not
        // checked.
        assertFalse(attachments.get(1).elementText("FileContent").isEmpty());
        // The reference attachment is the third one on the inbox's only message. Its Graph id is
        // read directly and must equal the FileContent the plug-in reports.
        String referenceId = graph(bob).users(bob).messages(folder(bob, "inbox").get(0).id).attachments().buildRequest().get().getCurrentPage().get(2).id;
        assertEquals(referenceId, attachments.get(2).elementText("FileContent"));
    }

    /**
     * Builds a recipient with only an address and no display name.
     */
    private static com.microsoft.graph.models.Recipient recipient(String address) {
        com.microsoft.graph.models.Recipient recipient = new com.microsoft.graph.models.Recipient();
        recipient.emailAddress = new com.microsoft.graph.models.EmailAddress();
        recipient.emailAddress.address = address;
        return recipient;
    }

    @Test
    void receiveEMailReturnsRawMime() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        send(alice, bob, "Raw please", false, "MIME body");

        // With raw MIME set, the root holds one RAW-MIME element per mail instead of a Message
        // element.
        Document received = receive(bob, new Microsoft365ReceiverModel("INBOX", "5", false, true, false, false, false, "", false));
        List<Element> mimes = received.getRootElement().elements("RAW-MIME");
        assertEquals(1, mimes.size());
        String mime = mimes.get(0).getText();
        // The checks expect a Subject header line, a From header with the sender's address, and
        // the body after a blank line, all separated by "\n". The whole MIME text is passed as the
        // failure message.
        assertTrue(mime.contains("Subject: Raw please\n") && mime.contains("From: " + alice) && mime.contains("\n\nMIME body"), mime);
    }

    @Test
    void receiveEMailCopiesMovesAndDeletes() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        send(alice, bob, "Keep me", false, "body");

        // The copy run keeps the mail unread. Without that, the move run below would no longer
        // find it in the inbox.
        receive(bob, new Microsoft365ReceiverModel("INBOX", "5", false, false, true, false, false, "Archive", true));
        // The counts are for inbox, archive and junkemail. The receiver models name these folders
        // by their display names, "Archive" and "Junk Email", while folder uses the well-known
        // names.
        assertEquals(List.of(1, 1, 0), inboxArchiveAndJunkCounts(bob));
        receive(bob, new Microsoft365ReceiverModel("INBOX", "5", false, false, false, true, false, "Junk Email", true));
        assertEquals(List.of(0, 1, 1), inboxArchiveAndJunkCounts(bob));
        // Deleting works from a source folder named by display name, and it empties Junk Email
        // while the archived copy stays.
        receive(bob, new Microsoft365ReceiverModel("Junk Email", "5", false, false, false, false, true, "", false));
        assertEquals(List.of(0, 1, 0), inboxArchiveAndJunkCounts(bob));
    }

    @Test
    void receiveEMailReadsAttachmentsFromAFolderNamedByItsDisplayName() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        // With attach set, the input "x,y" becomes both the body and the attachment report.csv.
        send(alice, bob, "Moved with attachment", true, "x,y");
        receive(bob, new Microsoft365ReceiverModel("INBOX", "5", false, false, false, true, false, "Deleted Items", true));

        Document received = receive(bob, new Microsoft365ReceiverModel("Deleted Items", "5", true, false, false, false, false, "", false));
        Element message = received.getRootElement().element("Message");
        assertEquals("Moved with attachment", message.elementText("Subject"));
        // The attachment must still carry the input's content after the move, when read from the
        // folder named "Deleted Items".
        assertEquals("eCx5", message.element("Attachments").element("Attachment").elementText("FileContent"));
    }

    private static List<Integer> inboxArchiveAndJunkCounts(String user) throws Microsoft365Exception {
        return List.of(folder(user, "inbox").size(), folder(user, "archive").size(), folder(user, "junkemail").size());
    }

    @Test
    void receiveEMailReportsMissingFolders() throws Exception {
        String alice = user("alice");
        String bob = user("bob");
        send(alice, bob, "Nowhere to go", false, "body");

        // One mail waits in the inbox, so the move case has something to act on. A source folder
        // that does not exist and a destination that does not exist each give their own message.
        InubitException noFolder = assertThrows(InubitException.class,
                () -> receive(bob, new Microsoft365ReceiverModel("Projects", "5", false, false, false, false, false, "", false)));
        assertEquals("The mail folder does not exist in the mailbox.", noFolder.getMessage());
        InubitException noDestination = assertThrows(InubitException.class,
                () -> receive(bob, new Microsoft365ReceiverModel("INBOX", "5", false, false, false, true, false, "Projects", true)));
        assertEquals("Destination directory in the user mailbox does not exist.", noDestination.getMessage());
        // The failed move must leave the mail in the inbox.
        assertEquals(1, folder(bob, "inbox").size());
    }

    @Test
    void connectionTestSucceedsThroughTheWizardAndFailsWhenTheSignInIsAway() throws Exception {
        // The wizard's test goes through IBISClient.testConnection, which throws when no plug-in
        // is registered under the name the client reports.
        IBISClient.registerPlugin(new Microsoft365Client().getPluginName(), plugin);
        ModulePropertyHandler model = new ModulePropertyHandler(auth("SendEMail", user("alice")).toPropertiesHandler());
        Microsoft365WizardPanel panel = new Microsoft365WizardPanel();
        panel.open(model, Microsoft365WizardPanel.Mode.EDIT);
        // With GraphStandIn running, the wizard's connection test must finish without throwing.
        panel.getTestCase().runTest();

        GraphStandIn.stop();
        try {
            // The settings the wizard saved are reused, so the only change is that the sign-in is
            // gone.
            IBISPluginPropertyHandler away = new IBISPluginPropertyHandler(model.saveToString());
            assertEquals("The connection test failed: no access token was received.",
                    assertThrows(InubitException.class, () -> plugin.testConnection(away)).getMessage());
        } finally {
            // GraphStandIn is restarted even if the assertion fails, so tests that run after this
            // one still reach it.
            GraphStandIn.start();
        }
    }
}
