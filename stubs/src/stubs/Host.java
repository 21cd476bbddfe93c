// A short host example that does the integration server's part, and no more: it opens the
// connector's wizard in a Swing window and runs the module, as the server would.
//   wizard input|output FILE   the wizard, in mode New when FILE does not exist and Edit when it does
//   execute FILE INPUT         Microsoft365Plugin.execute with FILE's properties and INPUT's content
//   describe FILE [MODULE_ID]  what the server asks of the connector for that module
package stubs;

import com.inubit.ibis.common.IBISClient;
import com.inubit.ibis.configuration.module.plugins.ConnectorFeatures;
import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.inubit.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel.Mode;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.inubit.ibis.configuration.ui.wizard.WizardErrors;
import com.inubit.ibis.plugins.IBISModuleVariableInfo;
import com.inubit.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.inubit.ibis.utils.InubitException;

import de.solnotor.inubit.plugins.m365.Microsoft365Client;
import de.solnotor.inubit.plugins.m365.Microsoft365Plugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class Host {
    private final Microsoft365Client client = new Microsoft365Client();
    private final Microsoft365Plugin plugin = new Microsoft365Plugin();
    private JFrame frame;
    private ModuleEditorWizardBasePanel panel;

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        if (args.length == 3 && args[0].equals("wizard")) {
            host.wizard(args[1], new File(args[2]));
        } else if (args.length == 3 && args[0].equals("execute")) {
            host.execute(new File(args[1]), new File(args[2]));
        } else if ((args.length == 2 || args.length == 3) && args[0].equals("describe")) {
            host.describe(new File(args[1]), args.length == 3 ? args[2] : "1");
        } else {
            System.err.println("usage: wizard input|output FILE | execute FILE INPUT | describe FILE [MODULE_ID]");
            System.exit(2);
        }
    }

    private void wizard(String direction, File file) throws Exception {
        IBISClient.registerPlugin(client.getPluginName(), plugin);
        Mode mode = file.exists() ? Mode.EDIT : Mode.NEW;
        ModulePropertyHandler model = ModulePropertyHandler.load(file, direction);
        SwingUtilities.invokeLater(() -> {
            frame = new JFrame(client.getComponentName());
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            show(client.getFirstWizardPanel(), model, mode);
        });
    }

    private void show(ModuleEditorWizardBasePanel next, ModulePropertyHandler model, Mode mode) {
        panel = next;
        panel.open(model, mode);
        JLabel errors = new JLabel();
        errors.setForeground(Color.RED);
        boolean last = panel.getNextPanelClassName() == null;
        JButton button = new JButton(last ? "Finish" : "Next");
        button.addActionListener(event -> {
            WizardErrors found = panel.validatePanel();
            if (!found.getMessages().isEmpty()) {
                errors.setText("<html>" + String.join("<br>", found.getMessages()) + "</html>");
                frame.pack();
                return;
            }
            panel.savePanel();
            String nextPanel = panel.getNextPanelClassName();
            if (nextPanel == null) {
                frame.dispose();
                return;
            }
            try {
                show((ModuleEditorWizardBasePanel) Class.forName(nextPanel).getDeclaredConstructor().newInstance(), model, mode);
            } catch (ReflectiveOperationException exception) {
                errors.setText(exception.toString());
            }
        });
        JPanel header = new JPanel(new BorderLayout());
        header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        header.add(new JLabel("<html><b>" + panel.getTitle() + "</b></html>"), BorderLayout.NORTH);
        header.add(new JLabel(panel.getDescription()), BorderLayout.SOUTH);
        JPanel footer = new JPanel(new BorderLayout());
        footer.add(errors, BorderLayout.CENTER);
        footer.add(button, BorderLayout.EAST);
        frame.getContentPane().removeAll();
        frame.add(header, BorderLayout.NORTH);
        frame.add(panel, BorderLayout.CENTER);
        frame.add(footer, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
    }

    private void execute(File file, File input) throws Exception {
        byte[] properties = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream inputStream = new FileInputStream(input)) {
            plugin.execute(new InputStream[] {inputStream},
                new InputStream[] {new ByteArrayInputStream(properties), new ByteArrayInputStream(properties)},
                new OutputStream[] {output}, new OutputStream[] {new ByteArrayOutputStream(), new ByteArrayOutputStream()});
        } catch (InubitException exception) {
            System.err.println(exception.getMessage());
            System.exit(1);
        }
        System.out.println(output.toString(StandardCharsets.UTF_8));
    }

    private void describe(File file, String moduleId) throws Exception {
        ModulePropertyHandler model = ModulePropertyHandler.load(file, null);
        ConnectorFeatures features = client.getFeatures(model);
        System.out.println("Plug-in: " + client.getPluginName() + "; component: " + client.getComponentName());
        System.out.printf("Features: input=%s output=%s medium=%s listenerOption=%d schedulerOption=%d remote=%s%n",
            features.isInputConnector(), features.isOutputConnector(), features.isMediumConnector(),
            features.getListenerOption(), features.getSchedulerOption(), features.isRemoteConnectorSupported());
        System.out.println("Module variable names: " + new TreeSet<>(plugin.getModuleVariableNames()));
        System.out.println("Module variables: " + plugin.getModuleVariables(model).stream().map(IBISModuleVariableInfo::getName).toList());
        System.out.println("System connection identifier: "
            + plugin.getSystemConnectionIdentifier(moduleId, file.getName(), new IBISPluginPropertyHandler(model.saveToString())));
    }
}
