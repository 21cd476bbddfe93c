/*
 * Opens each wizard panel on a fresh model that carries only a connector direction, fills its
 * Swing fields found by component name, and checks both the validation messages and what savePanel
 * writes. The saved values are read back through the model classes. The authorization panel picks
 * the action and the next panel from the direction. The body type boxes of the sender panel act as
 * a pair in which one excludes the other. In the receiver panel, copy and move work the same way,
 * and delete disables both.
 */
package de.solnotor.inubit.plugins.m365.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel.Mode;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.utils.IBISPropertyHandler;

import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365ReceiverModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365SenderModel;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class WizardPanelsTest {

    /**
     * The panels are opened in NEW mode. The returned model is the one savePanel writes into.
     */
    private static ModulePropertyHandler open(ModuleEditorWizardBasePanel panel, String direction) {
        IBISPropertyHandler properties = new IBISPropertyHandler();
        properties.setProperty(ModulePropertyHandler.CONNECTOR_DIRECTION, direction);
        ModulePropertyHandler model = new ModulePropertyHandler(properties);
        panel.open(model, Mode.NEW);
        return model;
    }

    /**
     * Searches depth first and checks each component before its children, returning the first one
     * with the given name, or null. The cast is unchecked, so a component of the wrong type only
     * raises ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container container, String name) {
        for (Component component : container.getComponents()) {
            if (name.equals(component.getName())) {
                return (T) component;
            }
            // Every Swing JComponent is a Container, so the search goes into every nested panel.
            if (component instanceof Container child) {
                T found = find(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A name that matches no component leaves field null, and setText then throws, which fails the
     * test.
     */
    private static void type(Container panel, String name, String text) {
        JTextComponent field = find(panel, name);
        field.setText(text);
    }

    private static AbstractButton box(Container panel, String name) {
        return find(panel, name);
    }

    @Test
    void authorizationPanelDemandsEachFieldAndSavesTheActionOfItsDirection() {
        Microsoft365WizardPanel empty = new Microsoft365WizardPanel();
        open(empty, ModulePropertyHandler.INPUT);
        // An empty panel reports all five missing fields, in the order listed.
        assertEquals(List.of("Enter the tenant GUID.", "Enter the client ID.", "Enter the client secret.", "Enter the scope.", "Enter the user name."),
                empty.validatePanel().getMessages());

        for (String direction : List.of(ModulePropertyHandler.INPUT, ModulePropertyHandler.OUTPUT)) {
            Microsoft365WizardPanel panel = new Microsoft365WizardPanel();
            ModulePropertyHandler model = open(panel, direction);
            type(panel, "Tenant GUID", "tenant-1");
            type(panel, "Client ID", "client-1");
            type(panel, "Client secret", "secret-1");
            type(panel, "Scope", "https://graph.microsoft.com/.default");
            type(panel, "User name", "alice@example.com");
            assertEquals(List.of(), panel.validatePanel().getMessages());
            panel.savePanel();

            Microsoft365AuthModel saved = new Microsoft365AuthModel(model);
            boolean input = direction.equals(ModulePropertyHandler.INPUT);
            // The input direction saves ReceiveEMail and leads to the receiver panel; the output
            // direction saves SendEMail and leads to the sender panel.
            assertEquals(input ? "ReceiveEMail" : "SendEMail", saved.getActionName());
            assertEquals(List.of("tenant-1", "client-1", "secret-1", "https://graph.microsoft.com/.default", "alice@example.com"),
                    List.of(saved.getTenantGuid(), saved.getClientID(), saved.getClientSecret(), saved.getScope(), saved.getUserName()));
            assertEquals((input ? Microsoft365ReceiverBasePanel.class : Microsoft365SenderBasePanel.class).getName(), panel.getNextPanelClassName());
        }
    }

    @Test
    void senderPanelDemandsSenderRecipientAndSubjectAndSavesWhatTheModelReads() {
        Microsoft365SenderBasePanel panel = new Microsoft365SenderBasePanel();
        ModulePropertyHandler model = open(panel, ModulePropertyHandler.OUTPUT);
        // An empty panel asks for sender, recipient and subject, but not for Cc, Bcc, Reply-To or
        // body.
        assertEquals(List.of("Enter the sender.", "Enter at least one recipient.", "Enter the subject."), panel.validatePanel().getMessages());

        type(panel, "From", "alice@example.com");
        // Two recipients separated by a semicolon are saved exactly as typed.
        type(panel, "To", "bob@example.com;carol@example.com");
        type(panel, "Cc", "dave@example.com");
        type(panel, "Subject", "Report");
        type(panel, "MailAttachmentName", "report.csv");
        type(panel, "BodyContent", "<p>Hello</p>");
        box(panel, "DeliveryStatusNotification").setSelected(true);
        // Text is selected when the panel opens. Selecting either box clears the other, and the
        // last choice, HTML, is saved as "HTML".
        assertTrue(box(panel, "TextContentType").isSelected());
        box(panel, "HtmlContentType").setSelected(true);
        assertFalse(box(panel, "TextContentType").isSelected());
        box(panel, "TextContentType").setSelected(true);
        assertFalse(box(panel, "HtmlContentType").isSelected());
        box(panel, "HtmlContentType").setSelected(true);
        assertEquals(List.of(), panel.validatePanel().getMessages());
        panel.savePanel();

        Microsoft365SenderModel saved = new Microsoft365SenderModel(model);
        // Bcc and Reply-To were never typed and are saved as empty strings.
        assertEquals(List.of("alice@example.com", "bob@example.com;carol@example.com", "dave@example.com", "", "", "Report", "HTML", "report.csv", "<p>Hello</p>"),
                List.of(saved.getMailFrom(), saved.getMailTo(), saved.getMailCc(), saved.getMailBcc(), saved.getMailReplyTo(), saved.getMailSubject(),
                        saved.getMailBodyContentType(), saved.getMailAttachmentName(), saved.getMailBodyContent()));
        assertTrue(saved.isDeliveryStatusNotification());
        // The attachment name is kept even though "include attachment" stays unticked and saves
        // false.
        assertFalse(saved.isIncludeMailAttachment());
    }

    @Test
    void receiverPanelDemandsItsFieldsAndKeepsCopyMoveAndDeleteApart() {
        Microsoft365ReceiverBasePanel panel = new Microsoft365ReceiverBasePanel();
        ModulePropertyHandler model = open(panel, ModulePropertyHandler.INPUT);
        // An empty mail folder, a count that is only a space, and a copy with no destination each
        // give one message, in this order.
        type(panel, "MessageBox", "");
        type(panel, "NumberOfMails", " ");
        box(panel, "CopyMessage").setSelected(true);
        assertEquals(List.of("Enter the mail folder.", "Enter the number of mails.", "Enter the destination folder."), panel.validatePanel().getMessages());

        // Ticking move clears copy, and ticking copy clears move again.
        box(panel, "MoveMessage").setSelected(true);
        assertFalse(box(panel, "CopyMessage").isSelected());
        box(panel, "CopyMessage").setSelected(true);
        assertFalse(box(panel, "MoveMessage").isSelected());

        type(panel, "MessageBox", "Archive");
        type(panel, "NumberOfMails", "5");
        // The destination folder is typed into the field named FileName.
        type(panel, "FileName", "Deleted Items");
        box(panel, "IncludeAttachments").setSelected(true);
        box(panel, "dontMarkMailAsRead").setSelected(true);
        panel.savePanel();
        Microsoft365ReceiverModel saved = new Microsoft365ReceiverModel(model);
        // The count typed as "5" is read back as the integer 5.
        assertEquals(List.of("Archive", 5, "Deleted Items"), List.of(saved.getMailBox(), saved.getMailCount(), saved.getDestinationMailBox()));
        assertEquals(List.of(true, false, true, false, false, true),
                List.of(saved.isIncludeAttachment(), saved.isShowIBISRawMime(), saved.isCopyMail(), saved.isMoveMail(), saved.isDeleteMail(), saved.isDontMarkMessageAsRead()));

        // Ticking delete disables copy, move and "don't mark as read". Saving then stores all
        // three as false and the destination as empty, even though copy was the last box ticked
        // before.
        box(panel, "DeleteMessage").setSelected(true);
        assertFalse(box(panel, "CopyMessage").isEnabled() || box(panel, "MoveMessage").isEnabled() || box(panel, "dontMarkMailAsRead").isEnabled());
        panel.savePanel();
        saved = new Microsoft365ReceiverModel(model);
        assertEquals(List.of(false, false, true, false, ""),
                List.of(saved.isCopyMail(), saved.isMoveMail(), saved.isDeleteMail(), saved.isDontMarkMessageAsRead(), saved.getDestinationMailBox()));
    }
}
