package net.alleza.app.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Needs a display: runs under Xvfb with the tests of the private namespace.
 */
@Tag("lan")
class LimboGUITest {

    @Test
    void windowMirrorsSystemOutAndClears() throws Exception {
        PrintStream out = System.out;
        LimboGUI gui = new LimboGUI();
        try {
            assertTrue(gui.isVisible());
            // No flush of its own: a printed line must reach the window, as the server's do.
            System.out.println("hello window");
            // The append runs on the event thread.
            SwingUtilities.invokeAndWait(() -> {});
            assertTrue(gui.area.getText().contains("hello window"), gui.area.getText());
            SwingUtilities.invokeAndWait(gui.bClear::doClick);
            assertEquals("", gui.area.getText());
        } finally {
            System.setOut(out);
            gui.dispose();
        }
    }
}
