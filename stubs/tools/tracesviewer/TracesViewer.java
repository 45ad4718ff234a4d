package tools.tracesviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Stand-in for JAIN-SIP's trace viewer (served by no registry): a window that shows the message
 * log of the SIP stack, the file that gov.nist.javax.sip.SERVER_LOG names in config/sip.properties,
 * reloaded every second while it is open.
 */
public class TracesViewer extends JFrame {
    private final JTextArea text = new JTextArea();
    private final File log;

    public TracesViewer(String title, String address, String port, String stackName) {
        super(title + " - " + stackName + " (" + address + ":" + port + ")");
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream("config/sip.properties")) {
            prop.load(in);
        } catch (IOException e) {
            text.setText("Cannot read config/sip.properties: " + e);
        }
        log = new File(prop.getProperty("gov.nist.javax.sip.SERVER_LOG", "log/sip_messages.log"));
        text.setEditable(false);
        add(new JScrollPane(text));
        setSize(800, 600);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reload();
            }
        }).start();
        reload();
        setVisible(true);
    }

    private void reload() {
        String content;
        try {
            content = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        } catch (IOException e) {
            content = "No message log yet: " + log.getAbsolutePath();
        }
        // setText moves the view to the end: only new content may do that
        if (!content.equals(text.getText())) {
            text.setText(content);
        }
    }
}
