/*
 * Builds the server's log window: a frame with a read-only, auto-scrolling text area that receives
 * everything printed to System.out, and buttons to exit the JVM or clear the log. The constructor
 * sets up the look and feel and the font, then creates shared action listeners that both the
 * buttons and the tray menu reuse. Where a system tray exists and the icon is added, minimizing
 * hides the frame, and the tray icon or its Show item brings it back.
 */
package net.alleza.app.gui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

import net.alleza.core.Loggy;

public class LimboGUI extends JFrame {

    private static final String TITLE = "AlleZa Server";
    private static final String SHOW = "Show";
    private static final String SHUTDOWN = "Shutdown";
    private static final String CLEAR = "Clear log";

    private static final long serialVersionUID = 5073217423911992902L;

    JTextArea area = new JTextArea();
    JScrollPane scroll = new JScrollPane(area);
    JButton bShutdown = new JButton(SHUTDOWN);
    JButton bClear = new JButton(CLEAR);

    private SystemTray tray;
    private TrayIcon trayIcon;
    private ActionListener alOpen;
    private ActionListener alShutdown;
    private ActionListener alClear;
    private Font font;


    public LimboGUI() {
        super(TITLE);

        // Closing the window ends the JVM, just like the Shutdown button.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(800, 500));

        loadNativeLAF();
        loadFont();

        area.setEditable(false);

        // Restores the frame from the tray: it may have been hidden on minimize, so it is made
        // visible and its iconified state is set back to NORMAL.
        alOpen = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(true);
                setExtendedState(JFrame.NORMAL);
            }
        };

        // Like any System.exit, exiting with status 0 runs the registered shutdown hooks first.
        alShutdown = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        };

        alClear = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                area.setText("");
            }
        };

        bShutdown.addActionListener(alShutdown);
        bClear.addActionListener(alClear);

        // Must follow the listener assignments above, because the tray menu items and the tray
        // icon attach alOpen and alShutdown.
        loadIconsAndTray();

        setLayout(new BorderLayout());
        JPanel actionPanel = new JPanel(new FlowLayout());
        actionPanel.add(bShutdown);
        actionPanel.add(bClear);
        add(actionPanel, BorderLayout.PAGE_START);

        // With ALWAYS_UPDATE the caret follows every change to the document, not only the user's
        // edits. After each append it sits at the end, so the scroll pane keeps the newest log
        // line in view.
        DefaultCaret caret = (DefaultCaret)area.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        add(scroll, BorderLayout.CENTER);

        TextAreaPrintStream ps = new TextAreaPrintStream(area);
        // Text printed to System.out from here on goes to the window, not the console. It shows up
        // at each line end or flush.
        System.setOut(ps.getPrintStream());

        // pack sizes the frame to its contents, but not below the 800x500 minimum set above.
        pack();
        setVisible(true);
    }

    /**
     * If loading fails, a warning is logged and the area keeps the look and feel's default font.
     */
    private void loadFont() {
        try (InputStream is = getClass().getResourceAsStream("/lmgui/NotoMono-Regular.ttf")) {
            Font tempFont = Font.createFont(Font.TRUETYPE_FONT, is);
            font = tempFont.deriveFont(12f);
            area.setFont(font);
        } catch (final IOException | FontFormatException e) {
            Loggy.SYSTEM_GUI.warn("Cannot load monospace font. " + e.getMessage(), e);
        }
    }

    private void loadNativeLAF() {
        try {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        } catch (Exception e) {
            Loggy.SYSTEM_GUI.warn("Failed to initialize native look & feel. " + e.getMessage(), e);
        }
    }

    private void loadIconsAndTray() {
        // The frame gets all three sizes so the platform can choose the best fit; only the 32
        // pixel image goes to the tray.
        Image icon16 = new ImageIcon(getClass().getResource("/lmgui/lm_logo16.png")).getImage();
        Image icon32 = new ImageIcon(getClass().getResource("/lmgui/lm_logo32.png")).getImage();
        Image icon128 = new ImageIcon(getClass().getResource("/lmgui/lm_logo128.png")).getImage();
        setIconImages(Arrays.asList(icon16, icon32, icon128));

        MenuItem miShutdown = new MenuItem(SHUTDOWN);
        miShutdown.addActionListener(alShutdown);

        MenuItem miShow = new MenuItem(SHOW);
        miShow.addActionListener(alOpen);

        PopupMenu popup = new PopupMenu();
        popup.add(miShow);
        popup.add(miShutdown);

        // A TrayIcon can only be made where a tray exists.
        if (SystemTray.isSupported()) {
            trayIcon = new TrayIcon(icon32, TITLE, popup);
            // Scales the 32 pixel image to whatever icon size the tray uses.
            trayIcon.setImageAutoSize(true);
            // Action events on the tray icon itself, not only on the Show item, restore the
            // window.
            trayIcon.addActionListener(alOpen);

            tray = SystemTray.getSystemTray();
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                Loggy.SYSTEM_GUI.warn("Failed to initialize system tray icon. " + e.getMessage(), e);
                return;
            }

            // Registered only once the tray icon is in, so without one, minimizing never hides the
            // window.
            addWindowStateListener(new WindowStateListener() {
                @Override
                public void windowStateChanged(WindowEvent e) {
                    if (e.getNewState() == ICONIFIED) {
                        setVisible(false);
                    }
                }
            });
        }
    }

}
