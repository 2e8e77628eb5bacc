package net.alleza.app.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An output stream which buffers the data written into it and appends it
 * to a {@link JTextArea} on every flush.
 */
public class TextAreaPrintStream extends ByteArrayOutputStream {

    private JTextArea textArea;


    public TextAreaPrintStream(JTextArea area) {
        this.textArea = area;
    }

    public PrintStream getPrintStream() {
        // Autoflush, so each printed line reaches the area without a flush by the caller.
        return new PrintStream(this, true);
    }

    @Override
    public void flush() throws IOException {
        // Decoded with the platform default charset and captured before reset(). The append on the
        // event thread therefore sees this text even after the buffer is reused.
        final String message = toString();
        if (message.length() == 0) return;

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                textArea.append(message);
            }
        });

        reset();
    }

}
