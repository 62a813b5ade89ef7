/* Stand-in for the host IRC client's globals: its main window. */
package rero.gui;

import javax.swing.JFrame;

public class GlobalCapabilities {
    public static JFrame frame = new JFrame("IRC client");
}
