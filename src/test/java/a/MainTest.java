/*
 * Starts the MIDlet in MicroEmulator's headless host before each test, then calls commandAction
 * directly with the form's own commands. Each test checks the form's title, status text, command
 * set or the alert that appears. shown() and waitFor() poll because the screen and the status can
 * change after commandAction returns.
 */
package a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the Connector MIDlet as MicroEmulator's headless host runs it. */
public class MainTest {
    private Main main;

    @Before
    public void start() {
        // The system class loader is asked for so that a.Main is loaded by the same loader as this
        // test, which lets the cast to Main below succeed.
        Headless.main(new String[] { "--appclassloader", "system", "a.Main" });
        main = (Main) MIDletBridge.getCurrentMIDlet();
    }

    private Vector commands() throws Exception {
        // getCommands is not public API, so reflection with setAccessible reads the Vector of
        // commands that MicroEmulator's Displayable keeps for the form.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(main.form);
    }

    private Displayable shown(Class type) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds; on timeout the current screen is
        // returned anyway, so the caller's cast or assertSame reports the failure.
        for (int i = 0; i < 100 && !type.isInstance(main.display.getCurrent()); i++)
            Thread.sleep(50);
        return main.display.getCurrent();
    }

    private void waitFor(String status) throws InterruptedException {
        for (int i = 0; i < 100 && !status.equals(main.statusItem.getText()); i++)
            Thread.sleep(50);
        // Unlike shown, this asserts after the wait, so a timeout fails with both the expected and
        // the actual status text.
        assertEquals(status, main.statusItem.getText());
    }

    @Test
    public void opensOnTheDisabledConnectorForm() throws Exception {
        assertSame(main.form, shown(Form.class));
        assertEquals("Connector", main.form.getTitle());
        assertEquals("Disabled", main.statusItem.getText());
        Vector c = commands();
        assertTrue(c.contains(main.loginCommand) && c.contains(main.aboutCommand)
                && c.contains(main.turnCommand) && c.contains(main.exitCommand));
        assertFalse(c.contains(main.disconnectCommand));
    }

    @Test
    public void loginConnectsAndDisconnectCloses() throws Exception {
        main.commandAction(main.loginCommand, main.form);
        // "Connected" is awaited because it may come after commandAction returns; by then
        // disconnect has taken login's place among the commands.
        waitFor("Connected");
        assertTrue(commands().contains(main.disconnectCommand));
        assertFalse(commands().contains(main.loginCommand));
        main.commandAction(main.disconnectCommand, main.form);
        assertEquals("Disabled", main.statusItem.getText());
        assertTrue(commands().contains(main.loginCommand));
        assertFalse(commands().contains(main.disconnectCommand));
    }

    @Test
    public void failedCloseShowsTheErrorAndKeepsTheCommands() throws Exception {
        // Disconnect with no login before it: the alert text is expected to begin with "Error"
        // followed directly by the NullPointerException's text, and status and commands stay as at
        // start.
        main.commandAction(main.disconnectCommand, main.form);
        Alert alert = (Alert) shown(Alert.class);
        assertEquals("Error", alert.getTitle());
        assertSame(AlertType.ERROR, alert.getType());
        assertTrue(alert.getString().startsWith("Errorjava.lang.NullPointerException"));
        assertEquals("Disabled", main.statusItem.getText());
        assertTrue(commands().contains(main.loginCommand));
    }

    @Test
    public void aboutShowsTheAboutAlert() throws Exception {
        main.commandAction(main.aboutCommand, main.form);
        Alert alert = (Alert) shown(Alert.class);
        assertEquals("About", alert.getTitle());
        assertSame(AlertType.INFO, alert.getType());
    }

    @Test
    public void turnHandsTheScreenBackAndKeepsRunning() throws Exception {
        main.commandAction(main.turnCommand, main.form);
        assertSame(main.form, shown(Form.class));
        assertSame(main, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void exitEndsTheMidlet() {
        main.commandAction(main.exitCommand, main.form);
        // There is no wait: as soon as exitCommand is handled, the bridge must report another
        // current MIDlet, or none.
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
    }
}
