/*
 * Builds and runs the wizard page for the Microsoft 365 receiver. The page covers which mailbox to
 * read, how many messages to fetch, the shape of the output message, and what happens to a message
 * after it is read. initializePanel creates every component and wires the listeners, so the mode,
 * validation and save methods all depend on it having run first. Each prepareElementsForMode
 * method loads stored values through a Microsoft365ReceiverModel built on getModel().
 * prepareComponents and the listeners keep enablement consistent, validatePanel checks the
 * required text, and savePanel writes a new model back as properties. Delete overrides copy, move
 * and do-not-mark, and copy and move exclude each other.
 */
package de.solnotor.inubit.plugins.m365.ui;

import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.configuration.ui.components.IBISComponentFactory;
import com.inubit.ibis.configuration.ui.components.IBISJCheckBox;
import com.inubit.ibis.configuration.ui.components.IBISJLabel;
import com.inubit.ibis.configuration.ui.components.IBISJPanel;
import com.inubit.ibis.configuration.ui.components.IBISJTextField;
import com.inubit.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.inubit.ibis.configuration.ui.dialog.DialogPanel;
import com.inubit.ibis.configuration.ui.util.ResourceManager;
import com.inubit.ibis.configuration.ui.wizard.WizardErrors;
import com.inubit.ibis.utils.StringUtil;

import de.solnotor.inubit.plugins.m365.Microsoft365Plugin;
import de.solnotor.inubit.plugins.m365.models.Microsoft365ReceiverModel;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;

import javax.swing.JComponent;

/**
 * A {@link ConnectorWizardBasePanel} extending class for the Microsoft 365
 * receiver connector configuration.
 */
public class Microsoft365ReceiverBasePanel extends ConnectorWizardBasePanel {

    // GUI components with input
    private IBISJTextField messageBoxField;
    private IBISJTextField numberOfMailsField;
    private IBISJCheckBox includeAttachments, showIBISRawMime;
    private IBISJCheckBox copyButton;
    private IBISJCheckBox moveButton;
    private IBISJCheckBox deleteButton;
    /**
     * Target folder for copy or move. It is enabled only while one of those is selected and delete
     * is not, and it is validated and saved only while enabled.
     */
    private IBISJTextField destinationMailBoxField;
    private IBISJCheckBox dontMarkMessageAsRead;

    // Localization
    private final transient ResourceManager bundle = ResourceManager.getInstance(Microsoft365Plugin.class, "bundle");

    //////////// Implementation of ConnectorWizardBasePanel methods ////////////

    @Override
    public String getTitle() {
        return getLangString("ReceiveConfiguration.Panel.Title");
    }

    @Override
    public String getDescription() {
        return getLangString("ReceiveConfiguration.Panel.Description");
    }

    @Override
    protected void initializePanel() {
        // createAfterReadPanel must run before createMessageReadPanel, because the latter reads
        // deleteButton. deleteButton's listener in turn needs dontMarkMessageAsRead, which only
        // createMessageReadPanel creates.
        DialogPanel wizardPanel = new DialogPanel();
        wizardPanel.addAsRow(createMessagePanel());
        wizardPanel.addAsRow(createAfterReadPanel());
        wizardPanel.addAsRow(createMessageReadPanel());

        addScrollable(wizardPanel);
    }


    @Override
    protected void prepareComponents() {
        // Enables every option, then lets delete win. With delete selected, copy, move, the
        // destination field and do-not-mark are all disabled. Otherwise the destination is enabled
        // only when copy or move is ticked; for example, move ticked and delete unticked leaves it
        // editable.
        messageBoxField.setEnabled(true);
        numberOfMailsField.setEnabled(true);
        includeAttachments.setEnabled(true);
        showIBISRawMime.setEnabled(true);
        deleteButton.setEnabled(true);
        copyButton.setEnabled(true);
        moveButton.setEnabled(true);
        destinationMailBoxField.setEnabled(copyButton.isSelected() || moveButton.isSelected());
        dontMarkMessageAsRead.setEnabled(true);
        if (deleteButton.isSelected()) {
            copyButton.setEnabled(false);
            moveButton.setEnabled(false);
            destinationMailBoxField.setEnabled(false);
            dontMarkMessageAsRead.setEnabled(false);
        }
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

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();

        // Only presence is checked here. The mailbox name and the count reach the model as entered
        // text, with no numeric check in this panel.
        if (StringUtil.isNotSet(messageBoxField.getText())) {
            errors.addError(getLangString("MSC.MessageBox.Missing"), messageBoxField);
        }
        if (StringUtil.isNotSet(numberOfMailsField.getText())) {
            errors.addError(getLangString("MSC.NoOfMails.Missing"), numberOfMailsField);
        }
        // A disabled destination field never yields this error. That is the case when delete is
        // checked or when neither copy nor move is selected.
        if (destinationMailBoxField.isEnabled() && destinationMailBoxField.isMandatory() && StringUtil.isNotSet(destinationMailBoxField.getText())) {
            errors.addError(getLangString("MSC.FolderName.Missing"), destinationMailBoxField);
        }
        return errors;
    }

    @Override
    public void savePanel() {
        String destinationMailBoxFolder;
        // The folder is stored only when it can be used; otherwise an empty string is saved, so a
        // name typed earlier is dropped. Example: tick copy, enter a folder, then tick delete; the
        // field is disabled and "" is saved.
        if(destinationMailBoxField.isEnabled() && (copyButton.isSelected() || moveButton.isSelected())) {
            destinationMailBoxFolder = destinationMailBoxField.getText();
        } else {
            destinationMailBoxFolder = "";
        }
        // Copy, move and do-not-mark count only while enabled. A checked delete, which disables
        // them, therefore saves them as false even if their boxes are still ticked.
        Microsoft365ReceiverModel receiverModel = new Microsoft365ReceiverModel(
                messageBoxField.getText(),
                numberOfMailsField.getText(),
                includeAttachments.isSelected(),
                showIBISRawMime.isSelected(),
                copyButton.isEnabled() && copyButton.isSelected(),
                moveButton.isEnabled() && moveButton.isSelected(),
                deleteButton.isSelected(),
                destinationMailBoxFolder,
                dontMarkMessageAsRead.isEnabled() && dontMarkMessageAsRead.isSelected());

        // The wizard's property store is set from the model and then persisted with save().
        ModulePropertyHandler wizardProperties = getModel();
        wizardProperties.setProperties(receiverModel.toPropertiesHandler());
        wizardProperties.save();
    }


    //////////// Private methods for creating sub panel ////////////

    private JComponent createMessagePanel() {
        // Message Box
        messageBoxField = IBISComponentFactory.createTextField().withName("MessageBox");
        messageBoxField.setHint(getLangString("ReceiveEmail.Hint.MessageBox"));
        // These defaults are overwritten by setFields, which every prepareElementsForMode method
        // calls.
        messageBoxField.setText("INBOX");
        messageBoxField.setMandatory(true);

        // Number of mails to read
        numberOfMailsField = IBISComponentFactory.createTextField().withName("NumberOfMails");
        numberOfMailsField.setHint(getLangString("ReceiveEmail.Hint.NumberOfMails"));
        numberOfMailsField.setText(1);
        numberOfMailsField.setMandatory(true);

        includeAttachments = IBISComponentFactory.createCheckBox().withName("IncludeAttachments");
        includeAttachments.setSelected(false);
        // Change listeners fire on any model change, including when this box is unticked. The
        // helper acts only when the source is selected, so unticking one never touches the other.
        // Ticking raw MIME while attachments is ticked clears attachments, and the reverse works
        // the same way.
        includeAttachments.addChangeListener((e) -> {
            // ShowRawMime and includeAttachments are mutual exclusive
            // Unselect the other element when selected
            updateOutputMessageSelection(includeAttachments, showIBISRawMime);
        });

        showIBISRawMime = IBISComponentFactory.createCheckBox().withName("ShowRawMime");
        showIBISRawMime.setSelected(false);
        showIBISRawMime.addChangeListener((e) -> {
            // ShowRawMime and includeAttachments is mutual exclusive
            // Unselect the other element when selected
            updateOutputMessageSelection(showIBISRawMime, includeAttachments);
        });

        IBISJLabel messageBoxLabel = new IBISJLabel(getLangString("ReceiveEmail.MessageBox"));
        messageBoxLabel.setLabelFor(messageBoxField);

        IBISJLabel numberOfMailsLabel = new IBISJLabel(getLangString("ReceiveEmail.NumberOfMails"));
        numberOfMailsLabel.setLabelFor(numberOfMailsField);

        IBISJLabel includeAttachmentsLabel = new IBISJLabel(getLangString("ReceiveEmail.IncludeAttachments"));
        includeAttachmentsLabel.setLabelFor(includeAttachments);

        IBISJLabel showIBISRawMimeLabel = new IBISJLabel(getLangString("ReceiveEmail.ShowIBISRawMime"));
        showIBISRawMimeLabel.setLabelFor(showIBISRawMime);

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("ReceiveEmail.Message"));
        panel.addAsRow(messageBoxLabel, messageBoxField);
        panel.addAsRow(numberOfMailsLabel, numberOfMailsField);
        panel.addAsRow(includeAttachmentsLabel, includeAttachments);
        panel.addAsRow(showIBISRawMimeLabel, showIBISRawMime);
        return panel;
    }

    private JComponent createAfterReadPanel() {
        deleteButton = IBISComponentFactory.createCheckBox(getLangString("ReceiveEmail.DeleteButton")).withName("DeleteMessage");
        // Delete disables copy, move and do-not-mark; see disableCopyAndMoveOption for the full
        // rule.
        deleteButton.addItemListener(event -> {
            disableCopyAndMoveOption(event);
        });

        copyButton = IBISComponentFactory.createCheckBox(getLangString("ReceiveEmail.CopyButton")).withName("CopyMessage");
        // Selecting copy clears move, which also fires move's listener. Both listeners end by
        // enabling the destination exactly when either box is still selected. Example: move
        // ticked, then copy ticked → move cleared, copy true, field enabled. Mandatory is set on
        // every event, but validation also requires the field to be enabled.
        copyButton.addItemListener( event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                moveButton.setSelected(false);
            }
            destinationMailBoxField.setEnabled(copyButton.isSelected() || moveButton.isSelected());
            destinationMailBoxField.setMandatory(true);
        });

        moveButton = IBISComponentFactory.createCheckBox(getLangString("ReceiveEmail.MoveButton")).withName("MoveMessage");
        moveButton.addItemListener( event -> {
            if(event.getStateChange() == ItemEvent.SELECTED) {
                copyButton.setSelected(false);
            }
            destinationMailBoxField.setEnabled(copyButton.isSelected() || moveButton.isSelected());
            destinationMailBoxField.setMandatory(true);
        });

        IBISJLabel lblDirectoryLocation = new IBISJLabel(getLangString("ReceiveEmail.Directory"));

        // Created after the copy and move boxes because its initial enablement reads them. Their
        // listeners only reference it when they fire later.
        destinationMailBoxField = IBISComponentFactory.createTextField().withName("FileName");
        destinationMailBoxField.setHint(getLangString("ReceiveEmail.Hint.Directory"));
        destinationMailBoxField.setEnabled(copyButton.isSelected() || moveButton.isSelected());

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("ReceiveEmail.MessageAfterRead"));
        panel.addAsRow(deleteButton);
        panel.addAsRow(copyButton, moveButton);
        panel.addAsRow(lblDirectoryLocation, destinationMailBoxField);
        return panel;
    }

    private JComponent createMessageReadPanel() {
        // The group panel's layout is replaced with a BorderLayout so the single checkbox sits at
        // the top.
        IBISJPanel panel = new DialogGroupPanel(getLangString("ReceiveEmail.ReadMail"));
        panel.setLayout(new BorderLayout());
        dontMarkMessageAsRead = IBISComponentFactory.createCheckBox(getLangString("ReceiveEmail.NotMarkMailsAsRead")).withName("dontMarkMailAsRead");
        if(!deleteButton.isSelected()) {
            dontMarkMessageAsRead.setEnabled(true);
        }
        panel.add(dontMarkMessageAsRead, BorderLayout.NORTH);

        return panel;
    }

    private void disableCopyAndMoveOption(ItemEvent event) {
        // Checking delete disables copy, move and the read flag.
        boolean deleteChecked = event.getStateChange() == ItemEvent.SELECTED;
        moveButton.setEnabled(!deleteChecked);
        copyButton.setEnabled(!deleteChecked);
        dontMarkMessageAsRead.setEnabled(!deleteChecked);

        if(deleteChecked) {
            destinationMailBoxField.setEnabled(false);
        } else {
            destinationMailBoxField.setEnabled(copyButton.isSelected() || moveButton.isSelected());
            destinationMailBoxField.setMandatory(copyButton.isSelected() || moveButton.isSelected());
        }
    }

    private void updateOutputMessageSelection(IBISJCheckBox checkBoxOne, IBISJCheckBox checkBoxTwo) {
        // A one-way rule: selecting checkBoxOne clears checkBoxTwo. Callers register it on both
        // boxes with the arguments swapped, which makes the pair mutually exclusive.
        if (checkBoxOne.isSelected()) {
            checkBoxTwo.setSelected(false);
        }
    }

    private void setFields() {
        // The selection setters below can fire the listeners above, so the exclusivity and
        // enablement rules also run while values load. Delete is set before copy and move.
        Microsoft365ReceiverModel model = new Microsoft365ReceiverModel(getModel());
        messageBoxField.setText(model.getMailBox());
        numberOfMailsField.setText(model.getMailCount());
        includeAttachments.setSelected(model.isIncludeAttachment());
        showIBISRawMime.setSelected(model.isShowIBISRawMime());
        deleteButton.setSelected(model.isDeleteMail());
        copyButton.setSelected(model.isCopyMail());
        moveButton.setSelected(model.isMoveMail());
        destinationMailBoxField.setText(model.getDestinationMailBox());
        dontMarkMessageAsRead.setSelected(model.isDontMarkMessageAsRead());
    }

    //////////// Methods for localization ////////////

    /**
     * Get the localized string for the given key.  It ensures,
     * that only strings from its own plugin bundle are accepted
     * @param i18nKey from which a localized String should be got
     * @return a localized String
     */
    protected String getLangString(String i18nKey) {
        // Reads only from the bundle loaded for Microsoft365Plugin, so every key used in this
        // panel must exist there.
        return bundle.getString(i18nKey);
    }

    /**
     * Get and format the localized string for the given key.  It ensures,
     * that only strings from its own plugin bundle are accepted
     * @param i18nKey from which a localized String should be got
     * @return a localized String
     */
    protected String getLangString(String i18nKey, Object ... params) {
        return bundle.getMessage(i18nKey, params);
    }

}
