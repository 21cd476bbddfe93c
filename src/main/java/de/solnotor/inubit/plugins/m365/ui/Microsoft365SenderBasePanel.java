/*
 * Builds the wizard page for the Microsoft 365 sender. It holds the addresses and subject, a
 * delivery status notification switch, and an optional attachment section with a file name, body
 * format and body text. initializePanel creates the components, and each prepareElementsForMode
 * method copies stored values in from a Microsoft365SenderModel built on getModel(). validatePanel
 * requires from, to and subject; savePanel packs every field into a new model and persists its
 * properties. The body format is kept as two checkboxes and translated to and from the strings
 * TEXT and HTML by setBodyContentType and getBodyContentType. prepareComponents does nothing, so
 * enablement depends on the attachment group's own checkbox.
 */
package de.solnotor.inubit.plugins.m365.ui;

import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.configuration.ui.components.IBISComponentFactory;
import com.inubit.ibis.configuration.ui.components.IBISJCheckBox;
import com.inubit.ibis.configuration.ui.components.IBISJLabel;
import com.inubit.ibis.configuration.ui.components.IBISJTextArea;
import com.inubit.ibis.configuration.ui.components.IBISJTextField;
import com.inubit.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.inubit.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.inubit.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.inubit.ibis.configuration.ui.dialog.DialogPanel;
import com.inubit.ibis.configuration.ui.dialog.cells.DlgCell;
import com.inubit.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.inubit.ibis.configuration.ui.util.ResourceManager;
import com.inubit.ibis.configuration.ui.wizard.WizardErrors;
import com.inubit.ibis.utils.StringUtil;

import de.solnotor.inubit.plugins.m365.Microsoft365Plugin;
import de.solnotor.inubit.plugins.m365.models.Microsoft365SenderModel;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * A {@link ConnectorWizardBasePanel} extending class for the Microsoft 365
 * sender connector configuration.
 */
public class Microsoft365SenderBasePanel extends ConnectorWizardBasePanel {

    /**
     * Size passed to the body text area factory.
     */
    private static final int ROWS_FOR_BODY_CONTENT = 15;

    // GUI components with input
    private IBISJTextField fromField;
    private IBISJTextField toField;
    private IBISJTextField ccField;
    private IBISJTextField bccField;
    private IBISJTextField replyToField;
    private IBISJTextField subjectField;
    private IBISJCheckBox includeMailAttachmentField;
    private IBISJTextField mailAttachmentNameField;
    private IBISJCheckBox bodyTextContentTypeField;
    private IBISJCheckBox bodyHtmlContentTypeField;
    private IBISJTextArea bodyContentField;
    private IBISJCheckBox deliveryStatusNotificationField;

    // Localization
    private final transient ResourceManager bundle = ResourceManager.getInstance(Microsoft365Plugin.class, "bundle");

    //////////// Implementation of ConnectorWizardBasePanel methods ////////////

    @Override
    public String getTitle() {
        return getLangString("SendConfiguration.Panel.Title");
    }

    @Override
    public String getDescription() {
        return getLangString("SendConfiguration.Panel.Description");
    }

    @Override
    protected void initializePanel() {
        DialogPanel wizardPanel = new DialogPanel();
        wizardPanel.addAsRow(createMessagePanel());
        wizardPanel.addAsRow(createMessageNotificationPanel());
        wizardPanel.addAsRow(createAttachmentDataPanel());

        addScrollable(wizardPanel);
    }

    @Override
    protected void prepareComponents() {
        // not used
    }

    private void setBodyContentType(String mailBodyContentType) {
        // The match is case-insensitive: "html" or "Html" select the HTML box. Null, "TEXT" or any
        // other value fall back to text, so exactly one box is ticked after loading.
        if (mailBodyContentType != null && mailBodyContentType.equalsIgnoreCase("HTML")) {
            bodyHtmlContentTypeField.setSelected(true);
            bodyTextContentTypeField.setSelected(false);
        } else {
            bodyTextContentTypeField.setSelected(true);
            bodyHtmlContentTypeField.setSelected(false);
        }
    }

    private String getBodyContentType() {
        // Text wins if both boxes are ticked. TEXT is also returned when the user has cleared
        // both, since the listeners only clear the other box on selection and never force one on.
        if (bodyTextContentTypeField.isSelected()) {
            return "TEXT";
        } else if (bodyHtmlContentTypeField.isSelected()) {
            return "HTML";
        } else {
            return "TEXT";
        }
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();
        // Only from, to and subject are required. Cc, bcc, reply-to, the attachment name and the
        // body may be empty.
        if (StringUtil.isNotSet(fromField.getText())) {
            errors.addError(getLangString("MSC.From.Missing"), fromField);
        }

        if (StringUtil.isNotSet(toField.getText())) {
            errors.addError(getLangString("MSC.To.Missing"), toField);
        }

        if (StringUtil.isNotSet(subjectField.getText())) {
            errors.addError(getLangString("MSC.Subject.Missing"), subjectField);
        }

        return errors;
    }

    @Override
    public void savePanel() {
        ModulePropertyHandler wizardProperties = getModel();
        // The body format goes in as the TEXT or HTML string. The attachment name and body are
        // saved even when the attachment box is unticked.
        Microsoft365SenderModel senderModel = new Microsoft365SenderModel(
                fromField.getText(),
                toField.getText(),
                ccField.getText(),
                bccField.getText(),
                replyToField.getText(),
                getBodyContentType(),
                includeMailAttachmentField.isSelected(),
                mailAttachmentNameField.getText(),
                subjectField.getText(),
                bodyContentField.getText(),
                deliveryStatusNotificationField.isSelected());

        wizardProperties.setProperties(senderModel.toPropertiesHandler());
        wizardProperties.save();
    }

    @Override
    public void prepareElementsForModeEdit() {
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
    }

    @Override
    public void prepareElementsForModeNew() {
        setFields();
    }

    //////////// Private methods for creating sub panel ////////////

    private JComponent createMessagePanel() {
        fromField = IBISComponentFactory.createTextField().withName("From");
        fromField.setHint(getLangString("SendEmail.Hint.From"));
        fromField.setMandatory(true);

        toField = IBISComponentFactory.createTextField().withName("To");
        toField.setHint(getLangString("SendEmail.Hint.To"));
        toField.setMandatory(true);

        ccField = IBISComponentFactory.createTextField().withName("Cc");
        ccField.setHint(getLangString("SendEmail.Hint.Cc"));

        bccField = IBISComponentFactory.createTextField().withName("Bcc");
        bccField.setHint(getLangString("SendEmail.Hint.Bcc"));

        replyToField = IBISComponentFactory.createTextField().withName("ReplyTo");
        replyToField.setHint(getLangString("SendEmail.Hint.ReplyTo"));

        subjectField = IBISComponentFactory.createTextField().withName("Subject");
        subjectField.setHint(getLangString("SendEmail.Hint.Subject"));

        IBISJLabel fromLabel = new IBISJLabel(getLangString("SendEmail.From") + ":");
        fromLabel.setLabelFor(fromField);

        IBISJLabel toLabel = new IBISJLabel(getLangString("SendEmail.To") + ":");
        toLabel.setLabelFor(toField);

        IBISJLabel ccLabel = new IBISJLabel(getLangString("SendEmail.Cc") + ":");
        ccLabel.setLabelFor(ccField);

        IBISJLabel bccLabel = new IBISJLabel(getLangString("SendEmail.Bcc") + ":");
        bccLabel.setLabelFor(bccField);

        IBISJLabel replyToLabel = new IBISJLabel(getLangString("SendEmail.ReplyTo") + ":");
        replyToLabel.setLabelFor(replyToField);

        IBISJLabel subjectLabel = new IBISJLabel(getLangString("SendEmail.Subject") + ":");
        subjectLabel.setLabelFor(subjectField);

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("SendEmail.Message"));
        panel.addAsRow(fromLabel, fromField);
        panel.addAsRow(toLabel, toField);
        panel.addAsRow(ccLabel, ccField);
        panel.addAsRow(bccLabel, bccField);
        panel.addAsRow(replyToLabel, replyToField);
        panel.addAsRow(subjectLabel, subjectField);
        return panel;
    }

    private JComponent createMessageNotificationPanel() {
        // deliveryStatusNotificationField is assigned inside createDSNField, so that call must
        // come before setLabelFor. The returned component, the checkbox grouped with an info
        // button showing the DSN hint, is what gets laid out.
        JComponent dsnField = createDSNField();
        IBISJLabel dsnLabel = new IBISJLabel(getLangString("SendEmail.DSN.Enable"));
        dsnLabel.setLabelFor(deliveryStatusNotificationField);

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("SendEmail.Delivery.Receipt"));
        panel.addAsRow(dsnLabel , dsnField);
        return panel;
    }

    private JComponent createAttachmentDataPanel() {
        CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("SendEmail.IncludeAttachment")) {
            @Override
            public String getComponentName() {
                return "ComponentName";
            }
        };
        // The include flag is the group's built-in checkbox rather than a separate box. It starts
        // ticked until setFields loads the stored value.
        includeMailAttachmentField = panel.getCheckBox();
        includeMailAttachmentField.setSelected(true);
        includeMailAttachmentField.addItemListener((e) -> {
            // Re-applies the group's content state each time the checkbox toggles.
            panel.setContentEnabledOrDisabled();
        });
        createAttachmentField(panel);
        createContentTypePanel(panel);
        createBodyContentField(panel);
        // Called once more after the attachment name, format and body rows have been added, so the
        // initial state also covers them.
        panel.setContentEnabledOrDisabled();
        return panel;
    }

    private void createBodyContentField(DialogPanel panel) {
        IBISJLabel bodyLabel = new IBISJLabel(getLangString("SendEmail.Body") + ":");

        bodyContentField = IBISComponentFactory.createTabTextArea(ROWS_FOR_BODY_CONTENT).withName("BodyContent");
        bodyContentField.setBorder(BorderFactory.createLineBorder(Color.black));
        bodyContentField.setHint(getLangString("SendEmail.Hint.Body"));
        bodyLabel.setLabelFor(bodyContentField);

        panel.addAsRow(bodyLabel, bodyContentField);
    }

    private void createAttachmentField(DialogPanel panel) {
        IBISJLabel attachFileLabel = new IBISJLabel(getLangString("SendEmail.AttachmentName") + ":");

        mailAttachmentNameField = IBISComponentFactory.createTextField().withName("MailAttachmentName");
        // Default name, shown until setFields replaces it with the stored value.
        mailAttachmentNameField.setText("Data.txt");
        attachFileLabel.setLabelFor(mailAttachmentNameField);

        panel.addAsRow(attachFileLabel, mailAttachmentNameField);
    }

    private JComponent createDSNField() {
        deliveryStatusNotificationField = IBISComponentFactory.createCheckBox().withName("DeliveryStatusNotification");
        deliveryStatusNotificationField.setEnabled(true);

        return InfoButtonWithBalloonTip.groupComponentWithInfoButton(deliveryStatusNotificationField, getLangString("SendEmail.DSN.Hint"));
    }

    private void createContentTypePanel(DialogPanel panel) {
        bodyTextContentTypeField = IBISComponentFactory.createCheckBox(getLangString("SendEmail.ContentType.Text")).withName("TextContentType");
        // Selecting one format clears the other, but clearing one leaves the other untouched, so
        // both can end up unticked; getBodyContentType reads that as TEXT. The HTML box is
        // referenced here before it is created, which works because the listener only runs on
        // later changes.
        bodyTextContentTypeField.addChangeListener((e) -> {
            if (bodyTextContentTypeField.isSelected()) {
                bodyHtmlContentTypeField.setSelected(false);
            }
        });

        bodyHtmlContentTypeField = IBISComponentFactory.createCheckBox(getLangString("SendEmail.ContentType.Html")).withName("HtmlContentType");
        bodyHtmlContentTypeField.addChangeListener((e) -> {
            if (bodyHtmlContentTypeField.isSelected()) {
                bodyTextContentTypeField.setSelected(false);
            }
        });

        IBISJLabel lblBodyFormat = new IBISJLabel(getLangString("SendMail.Body.Format") + ":");
        // Both format boxes share one row beside the label, each wrapped as its own cell.
        panel.addAsRow(lblBodyFormat, new DlgCell[]{new DlgCellFixed(bodyTextContentTypeField), new DlgCellFixed(bodyHtmlContentTypeField)});
    }

    private void setFields() {
        // Called for every mode, so new connectors also take their initial values from the model
        // rather than from the defaults set while building. setBodyContentType maps the stored
        // format string onto the two boxes.
        Microsoft365SenderModel model = new Microsoft365SenderModel(getModel());
        fromField.setText(model.getMailFrom());
        toField.setText(model.getMailTo());
        ccField.setText(model.getMailCc());
        bccField.setText(model.getMailBcc());
        replyToField.setText(model.getMailReplyTo());
        subjectField.setText(model.getMailSubject());
        setBodyContentType(model.getMailBodyContentType());
        bodyContentField.setText(model.getMailBodyContent());
        includeMailAttachmentField.setSelected(model.isIncludeMailAttachment());
        mailAttachmentNameField.setText(model.getMailAttachmentName());
        deliveryStatusNotificationField.setSelected(model.isDeliveryStatusNotification());
    }

    //////////// Methods for localization ////////////

    /**
     * Get the localized string for the given key.  It ensures,
     * that only strings from its own plugin bundle are accepted
     * @param i18nKey from which a localized String should be got
     * @return a localized String
     */
    protected String getLangString(String i18nKey) {
        // Keys resolve only against the bundle loaded for Microsoft365Plugin.
        return bundle.getString(i18nKey);
    }

    /**
     * Get and format the localized string for the given key.  It ensures,
     * that only strings from its own plugin bundle are accepted
     * @param i18nKey from which a localized String should be got
     * @return a localized String
     */
    protected String getLangString(String i18nKey, Object ... params) {
        // Params are substituted into the message by the bundle's getMessage.
        return bundle.getMessage(i18nKey, params);
    }
}
