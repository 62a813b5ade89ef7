package org.ru.amip.httpproxy;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rero.config.ClientDefaults;
import rero.config.ClientState;
import rero.gui.GlobalCapabilities;
import rero.gui.KeyBindings;

public class ProxySettings extends JFrame {
    private Log log = LogFactory.getLog(ProxySettings.class);

    static public void setState(JComponent cmp, boolean state) {
        cmp.setEnabled(state);
        if (cmp.getComponentCount() > 0) {
            Component[] cmps = cmp.getComponents();
            for (int i = 0; i < cmps.length; i++)
                if (cmps[i] instanceof JComponent)
                    setState((JComponent) cmps[i], state);
        }
    }

    public ProxySettings(ProxyInstance proxy) {
        settings = new SettingsBean();
        setIconImage(GlobalCapabilities.frame.getIconImage());

        this.proxy = proxy;

        Properties prop = proxy.getProp();

        settings.setEnabled(prop.getProperty("enabled").equalsIgnoreCase("true"));
        settings.setLogging(prop.getProperty("log").equalsIgnoreCase("true"));
        settings.setProxyHost(prop.getProperty("proxyhost"));
        settings.setProxyPort(prop.getProperty("proxyport"));
        settings.setProxyUser(prop.getProperty("proxyuser"));
        settings.setProxyPass(prop.getProperty("proxypass"));
        settings.setPort(prop.getProperty("port"));

        setData(settings);

        setTitle("HTTP Proxy Settings");

        this.setContentPane(contentPane);
        this.getRootPane().setDefaultButton(buttonOK);

        setState(optpanel, enabled.isSelected());
        enabled.addChangeListener(
            new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setState(optpanel, enabled.isSelected());
                }
            }
        );

        buttonOK.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onOK();
                }
            }
        );

        buttonCancel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onCancel();
                }
            }
        );

        // call onCancel() when cross is clicked
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    onCancel();
                }
            }
        );

        // call onCancel() on ESCAPE
        contentPane.registerKeyboardAction(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onCancel();
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
        KeyBindings.is_dialog_active = true;
        proxy.optionShown = true;
    }

    private void onOK() {
        KeyBindings.is_dialog_active = false;
        if (isModified(settings)) {
            getData(settings);

            proxy.stop();

            Properties prop = proxy.getProp();

            prop.setProperty("enabled", settings.isEnabled() ? "true" : "false");
            prop.setProperty("log", settings.isLogging() ? "true" : "false");
            prop.setProperty("proxyhost", settings.getProxyHost());
            prop.setProperty("proxyport", settings.getProxyPort());
            prop.setProperty("proxyuser", settings.getProxyUser());
            prop.setProperty("proxypass", settings.getProxyPass());
            prop.setProperty("port", settings.getPort());

            ClientState.getClientState().setOption("proxy.enabled", settings.isEnabled());

            try (FileOutputStream out = new FileOutputStream(proxy.getConfig())) {
                prop.store(out, "jIRCii HTTP Proxy Settings");
            } catch (IOException e) {
                log.fatal("Unable to save settings: " + e.getMessage());
                JOptionPane.showMessageDialog(this, "Unable to save settings: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
            }
			if (prop.getProperty("log").equalsIgnoreCase("true"))
				System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "info");
			else
				System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "fatal");
			LogFactory.releaseAll();
            proxy.start();
        }
        proxy.optionShown =  false;
        dispose();
    }

    public static void updateJIRCIISettings(String port, boolean isEnabled) {
        ClientState jopt = ClientState.getClientState();

        jopt.setOption("proxy.enabled", isEnabled);
        jopt.setInteger("proxy.port", Integer.parseInt(port));
        jopt.setString("proxy.server", "127.0.0.1");
        jopt.setString("proxy.userid", "");
        jopt.setString("proxy.password", "");

        jopt.fireChange("proxy.port");
        jopt.fireChange("proxy.server");
        jopt.fireChange("proxy.userid");
        jopt.fireChange("proxy.password");

        System.setProperty("socksProxyHost", jopt.getString("proxy.server", ClientDefaults.proxy_server));
        System.setProperty("socksProxyPort", jopt.getString("proxy.port", ClientDefaults.proxy_port));

        jopt.sync();
    }

    private void onCancel() {
        KeyBindings.is_dialog_active = false;
        proxy.optionShown = false;
        dispose();
    }

    public void setData(SettingsBean data) {
        enabled.setSelected(data.isEnabled());
        logging.setSelected(data.isLogging());
        proxyhost.setText(data.getProxyHost());
        proxyport.setText(data.getProxyPort());
        proxyuser.setText(data.getProxyUser());
        proxypass.setText(data.getProxyPass());
        port.setText(data.getPort());
    }

    public void getData(SettingsBean data) {
        data.setEnabled(enabled.isSelected());
        data.setLogging(logging.isSelected());
        data.setProxyHost(proxyhost.getText());
        data.setProxyPort(proxyport.getText());
        data.setProxyUser(proxyuser.getText());
        data.setProxyPass(proxypass.getText());
        data.setPort(port.getText());
    }

    public boolean isModified(SettingsBean data) {
        if (enabled.isSelected() != data.isEnabled())
            return true;
        if (logging.isSelected() != data.isLogging())
            return true;
        if (proxyhost.getText() != null ?
            !proxyhost.getText().equals(data.getProxyHost()) :
            data.getProxyHost() != null)
            return true;
        if (proxyport.getText() != null ?
            !proxyport.getText().equals(data.getProxyPort()) :
            data.getProxyPort() != null)
            return true;
        if (proxyuser.getText() != null ?
            !proxyuser.getText().equals(data.getProxyUser()) :
            data.getProxyUser() != null)
            return true;
        if (proxypass.getText() != null ?
            !proxypass.getText().equals(data.getProxyPass()) :
            data.getProxyPass() != null)
            return true;
        if (port.getText() != null ?
            !port.getText().equals(data.getPort()) :
            data.getPort() != null)
            return true;
        return false;
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
$$$setupUI$$$();
}

/**
 * Method generated by IntelliJ IDEA GUI Designer
 * >>> IMPORTANT!! <<<
 * DO NOT edit this method OR call it in your code!
 *
 * @noinspection
 */
private void $$$setupUI$$$() {
contentPane = new JPanel();
contentPane.setLayout(new GridLayoutManager(3, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
final JPanel panel1 = new JPanel();
panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
contentPane.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
final Spacer spacer1 = new Spacer();
panel1.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
final JPanel panel2 = new JPanel();
panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, true, false));
panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
buttonOK = new JButton();
buttonOK.setText("OK");
buttonOK.setMnemonic('O');
buttonOK.setDisplayedMnemonicIndex(0);
panel2.add(buttonOK, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
buttonCancel = new JButton();
buttonCancel.setText("Cancel");
buttonCancel.setMnemonic('C');
buttonCancel.setDisplayedMnemonicIndex(0);
panel2.add(buttonCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
final JPanel panel3 = new JPanel();
panel3.setLayout(new BorderLayout(0, 0));
contentPane.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
enabled = new JCheckBox();
enabled.setText("Use HTTP proxy");
enabled.setMnemonic('U');
enabled.setDisplayedMnemonicIndex(0);
enabled.setFocusable(true);
panel3.add(enabled, BorderLayout.NORTH);
optpanel = new JPanel();
optpanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
panel3.add(optpanel, BorderLayout.CENTER);
final JLabel label0 = new JLabel();
optpanel.add(label0, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
final JPanel panel4 = new JPanel();
panel4.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
optpanel.add(panel4, new GridConstraints(2, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
panel4.setBorder(BorderFactory.createTitledBorder(null, "Authorization (optional):", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
final JLabel label1 = new JLabel();
label1.setText("User name:");
label1.setDisplayedMnemonic('N');
label1.setDisplayedMnemonicIndex(5);
panel4.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(70, 14), null));
proxyuser = new JTextField();
proxyuser.setText("");
panel4.add(proxyuser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
final JLabel label2 = new JLabel();
label2.setText("Password:");
label2.setDisplayedMnemonic('A');
label2.setDisplayedMnemonicIndex(1);
panel4.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(70, 14), null));
proxypass = new JPasswordField();
proxypass.setText("");
panel4.add(proxypass, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
final JPanel panel5 = new JPanel();
panel5.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
optpanel.add(panel5, new GridConstraints(4, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
panel5.setBorder(BorderFactory.createTitledBorder(null, "Local tunnel settings:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
final JLabel label3 = new JLabel();
label3.setText("SOCKS port:");
label3.setDisplayedMnemonic('S');
label3.setDisplayedMnemonicIndex(0);
panel5.add(label3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(70, 14), null));
port = new JTextField();
port.setText("");
panel5.add(port, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, -1), null));
logging = new JCheckBox();
logging.setText("Log to console (requires restart)");
logging.setMnemonic('L');
logging.setDisplayedMnemonicIndex(0);
panel5.add(logging, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
final Spacer spacer3 = new Spacer();
panel5.add(spacer3, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
final JLabel label4 = new JLabel();
label4.setText("(0 - auto)");
panel5.add(label4, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
final JPanel panel6 = new JPanel();
panel6.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
optpanel.add(panel6, new GridConstraints(0, 0, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
panel6.setBorder(BorderFactory.createTitledBorder(null, "HTTP/HTTPS proxy:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
final JLabel label5 = new JLabel();
label5.setText("Proxy host:");
label5.setDisplayedMnemonic('P');
label5.setDisplayedMnemonicIndex(0);
panel6.add(label5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(70, 14), null));
proxyhost = new JTextField();
panel6.add(proxyhost, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
final JLabel label6 = new JLabel();
label6.setText("Proxy port:");
label6.setDisplayedMnemonic('R');
label6.setDisplayedMnemonicIndex(1);
panel6.add(label6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(70, 14), null));
proxyport = new JTextField();
panel6.add(proxyport, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, -1), null));
final Spacer spacer4 = new Spacer();
panel6.add(spacer4, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
final Spacer spacer5 = new Spacer();
contentPane.add(spacer5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
label1.setLabelFor(proxyuser);
label2.setLabelFor(proxypass);
label3.setLabelFor(port);
label5.setLabelFor(proxyhost);
label6.setLabelFor(proxyport);
}

/**
 * @noinspection ALL
 */
public JComponent $$$getRootComponent$$$() {
return contentPane;
}

    private JPanel contentPane;
    private JButton buttonOK;
    private JButton buttonCancel;
    private JTextField proxyhost;
    private JTextField proxyport;
    private JTextField proxyuser;
    private JPasswordField proxypass;
    private JTextField port;
    private JCheckBox enabled;
    private JCheckBox logging;
    private JPanel optpanel;
    private SettingsBean settings;
    private ProxyInstance proxy;
}
