/*
 * Builds the authorization step of a Microsoft 365 connector wizard: a grant type combo box, five
 * mandatory text fields (tenant, client id, client secret, scope, user name) and a connection test
 * row. initializePanel creates the components through createGrantTypePanel, which assigns the
 * field members, so it must run before prepareComponents, setFields, validatePanel or either
 * savePanel touches them. Stored values reach the fields through a Microsoft365AuthModel built
 * from the wizard model, and savePanel writes them back under the action name chosen by
 * getActionName. The connection test puts the same values into a separate ModulePropertyHandler
 * and sends its string form to the client. setNextPanel picks the receiver panel for input
 * connectors and the sender panel otherwise.
 */
package de.solnotor.inubit.plugins.m365.ui;

import com.inubit.ibis.common.CurrentUser;
import com.inubit.ibis.common.IBISClient;
import com.inubit.ibis.configuration.module.plugins.utils.TestCase;
import com.inubit.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.inubit.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.configuration.ui.components.IBISComponentFactory;
import com.inubit.ibis.configuration.ui.components.IBISJComboBox;
import com.inubit.ibis.configuration.ui.components.IBISJLabel;
import com.inubit.ibis.configuration.ui.components.IBISJPasswordField;
import com.inubit.ibis.configuration.ui.components.IBISJTextField;
import com.inubit.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.inubit.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.inubit.ibis.configuration.ui.dialog.DialogPanel;
import com.inubit.ibis.configuration.ui.util.ResourceManager;
import com.inubit.ibis.configuration.ui.wizard.WizardErrors;
import com.inubit.ibis.utils.I_IBISClientInterface;
import com.inubit.ibis.utils.StringUtil;

import de.solnotor.inubit.plugins.m365.Microsoft365Plugin;
import de.solnotor.inubit.plugins.m365.actions.ReceiveEMail;
import de.solnotor.inubit.plugins.m365.actions.SendEMail;
import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;

import java.awt.Component;

import javax.swing.JComponent;

public class Microsoft365WizardPanel extends ConnectorWizardBasePanel {

  /**
   * Offers exactly one entry, the client credentials grant type, built in createGrantTypePanel.
   */
  private IBISJComboBox<String> grantTypeField;
  private IBISJTextField tenantGuidField;
  private IBISJTextField clientIdField;
  private IBISJPasswordField clientSecretField;
  private IBISJTextField scopeField;
  private IBISJTextField userNameField;
  /**
   * Resolves every label, hint and error text used through getLangString against the plugin's
   * "bundle" resources.
   */
  private final transient ResourceManager bundle = ResourceManager.getInstance(Microsoft365Plugin.class, "bundle");


  @Override
  public String getTitle() {
    return getLangString("Panel.Authorization.Title");
  }

  @Override
  public String getDescription() {
    return getLangString("Panel.Authorization.Description");
  }

  /**
   * Places the authorization group above the test connection row; creating the group also assigns
   * all six field members.
   */
  @Override
  protected void initializePanel() {
    DialogPanel wizardPanel = new DialogPanel();
    wizardPanel.addAsRow(createGrantTypePanel());
    wizardPanel.addAsRow(new TestConnectionPanel(this));
    addScrollable(wizardPanel);
  }

  /**
   * Enables every input, the grant type box included, with no check of the wizard mode.
   */
  @Override
  protected void prepareComponents() {
    grantTypeField.setEnabled(true);
    tenantGuidField.setEnabled(true);
    clientIdField.setEnabled(true);
    clientSecretField.setEnabled(true);
    scopeField.setEnabled(true);
    userNameField.setEnabled(true);
  }

  private Component createGrantTypePanel() {
    // A single entry, so the combo box has nothing else to select.
    String[] grantTypesStrings = {
        getLangString("MSC.GrantType.ClientCred")
    };

    grantTypeField = IBISComponentFactory.createComboBox(grantTypesStrings).withName("GrantTypes");
    grantTypeField.setEnabled(true);

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("MSC.Authorization"));
    panel.addAsRow(new IBISJLabel(getLangString("MSC.GrantType") + ":"), grantTypeField);
    panel.addAsRow(new IBISJLabel(getLangString("MSC.TenantGuid") + ":"), createTenantGuid());
    panel.addAsRow(new IBISJLabel(getLangString("MSC.ClientId") + ":"), createClientId());
    panel.addAsRow(new IBISJLabel(getLangString("MSC.ClientSecret") + ":"), createClientSecret());
    panel.addAsRow(new IBISJLabel(getLangString("MSC.Scope") + ":"), createScope());
    panel.addAsRow(new IBISJLabel(getLangString("MSC.Username") + ":"), createUserName());

    return panel;
  }

  private JComponent createTenantGuid() {

    // The component name is the localized label text, so it changes with the active language.
    tenantGuidField = IBISComponentFactory.createTextField().withName(getLangString("MSC.TenantGuid"));
    tenantGuidField.setMandatory(true);
    // The hint inside the field is fixed English text, while the info button text comes from the
    // bundle.
    tenantGuidField.setHint("The directory tenant the application plans to operate against");

    return InfoButtonWithBalloonTip.groupComponentWithInfoButton(
        tenantGuidField,
        getLangString("MSC.TenantGuid.Hint")
    );
  }

  private JComponent createClientId() {
    clientIdField = IBISComponentFactory.createTextField().withName(getLangString("MSC.ClientId"));
    clientIdField.setMandatory(true);
    clientIdField.setHint("Registered application client(application) id");
    return InfoButtonWithBalloonTip.groupComponentWithInfoButton(
        clientIdField,
        getLangString("MSC.ClientId.Hint")
    );
  }

  private JComponent createClientSecret() {
    clientSecretField = IBISComponentFactory.createPasswordField().withName(getLangString("MSC.ClientSecret"));
    clientSecretField.setMandatory(true);
    clientSecretField.setHint("Client secret for registered application");
    return InfoButtonWithBalloonTip.groupComponentWithInfoButton(
        clientSecretField,
        getLangString("MSC.ClientSecret.Hint")
    );
  }

  private JComponent createScope() {
    scopeField = IBISComponentFactory.createTextField().withName(getLangString("MSC.Scope"));
    scopeField.setMandatory(true);
    scopeField.setHint("Scope for required service");
    return InfoButtonWithBalloonTip.groupComponentWithInfoButton(
        scopeField,
        getLangString("MSC.Scope.Hint")
    );
  }

  private JComponent createUserName() {
    userNameField = IBISComponentFactory.createTextField().withName(getLangString("MSC.Username"));
    userNameField.setMandatory(true);
    userNameField.setHint("Username/Email of registered account");
    // Unlike the other four text inputs, the user name is returned without an info button.
    return userNameField;
  }

  /**
   * New, edit and view modes all load the fields the same way, through setFields.
   */
  @Override
  public void prepareElementsForModeNew() {
    setFields();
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
  protected void setNextPanel() {
    // Input connectors continue to the receiver panel, all others to the sender panel.
    if (getModel().isInputConnector()) {
      getSequenceManager().setNext(getClass().getName(), Microsoft365ReceiverBasePanel.class.getName());
    }
    else {
      getSequenceManager().setNext(getClass().getName(), Microsoft365SenderBasePanel.class.getName());
    }
  }

  @Override
  public WizardErrors validatePanel() {
    WizardErrors errors = new WizardErrors();
    if (StringUtil.isNotSet(tenantGuidField.getText())) {
      errors.addError(getLangString("MSC.TenantGuid.Missing"), tenantGuidField);
    }
    if (StringUtil.isNotSet(clientIdField.getText())) {
      errors.addError(getLangString("MSC.ClientID.Missing"), clientIdField);
    }
    if (StringUtil.isNotSet(clientSecretField.getText())) {
      errors.addError(getLangString("MSC.ClientSecret.Missing"), clientSecretField);
    }
    if (StringUtil.isNotSet(scopeField.getText())) {
      errors.addError(getLangString("MSC.Scope.Missing"), scopeField);
    }
    if (StringUtil.isNotSet(userNameField.getText())) {
      errors.addError(getLangString("MSC.UserName.Missing"), userNameField);
    }
    return errors;
  }

  @Override
  public void savePanel() {
    // The constructor takes client id, secret, tenant, user name and scope in that order, which
    // differs from the on-screen order, so arguments must be kept in this sequence.
    ModulePropertyHandler wizardProperties = getModel();
    Microsoft365AuthModel authModel = new Microsoft365AuthModel(getActionName(), clientIdField.getText(), clientSecretField.getText(),
        tenantGuidField.getText(), userNameField.getText(), scopeField.getText());
    // The properties are written before save, so the stored module reflects the current field
    // contents.
    wizardProperties.setProperties(authModel.toPropertiesHandler());

    wizardProperties.save();
  }

  /**
   * Reads the stored values through Microsoft365AuthModel and copies them into the five text
   * fields; the grant type box is left as built.
   */
  private void setFields() {
    Microsoft365AuthModel model = new Microsoft365AuthModel(getModel());
    tenantGuidField.setText(model.getTenantGuid());
    clientIdField.setText(model.getClientID());
    clientSecretField.setText(model.getClientSecret());
    scopeField.setText(model.getScope());
    userNameField.setText(model.getUserName());
  }

  @Override
  public TestCase getTestCase() {
    // The test writes the unsaved field values into a new handler built from the wizard model, so
    // a connection can be tried before the wizard finishes.
    return new TestCase(this) {
      @Override
      public void runTest() throws Exception {
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        ModulePropertyHandler model = new ModulePropertyHandler(Microsoft365WizardPanel.this.getModel());
        Microsoft365WizardPanel.this.savePanel(model);
        // The connector is named by a fixed string, and the settings travel as the handler's
        // serialized string.
        client.testConnection(CurrentUser.getName(), "Microsoft 365 Connector", model.saveToString());
      }
    };
  }

  /**
   * Same steps as the public savePanel, but writes into the handler passed in rather than the
   * wizard model, which is how the connection test gets its settings.
   */
  private void savePanel(ModulePropertyHandler propertyHandler) {
    Microsoft365AuthModel authModel = new Microsoft365AuthModel(getActionName(), clientIdField.getText(), clientSecretField.getText(),
        tenantGuidField.getText(), userNameField.getText(), scopeField.getText());
    propertyHandler.setProperties(authModel.toPropertiesHandler());

    propertyHandler.save();
  }

  /**
   * The action name in the saved properties follows the connector direction: the receive action
   * for input connectors, the send action otherwise.
   */
  private String getActionName() {
    if (getModel().isInputConnector()) {
      return ReceiveEMail.ACTION;
    }
    return SendEMail.ACTION;
  }

  protected String getLangString(String i18nKey) {
    return bundle.getString(i18nKey);
  }

  /**
   * Fills the given parameters into the message text through getMessage, unlike the one-argument
   * overload, which returns the text as stored.
   */
  protected String getLangString(String i18nKey, Object... params) {
    return bundle.getMessage(i18nKey, params);
  }
}
