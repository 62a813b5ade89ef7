/* Stand-in for the host IRC client's key bindings: true while a dialog has the keyboard. */
package rero.gui;

public class KeyBindings {
    public static boolean is_dialog_active;
}
