package TalreRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of TalreRio_2, driven through its window as a user would.
 */
public class TalreRio_2Test {

    //.................Attributes...................................

    /** The window opened by main. */
    private TalreRio_2 mFrame;

    /** The device started by a test, if any. */
    private Device mDevice;

    //....................Methods......................................

    /**
     * Starts the program through its main and finds its window.
     */
    @Before
    public void startProgram() {
        TalreRio_2.main(new String[0]);
        for (Frame lFrame : Frame.getFrames()) {
            if (lFrame instanceof TalreRio_2 && lFrame.isDisplayable()) {
                mFrame = (TalreRio_2)lFrame;
            }
        }
    }

    /**
     * Closes the window and the device.
     */
    @After
    public void stopProgram() throws Exception {
        onEdt(() -> mFrame.dispatchEvent(new WindowEvent(mFrame, WindowEvent.WINDOW_CLOSING)));
        if (mDevice != null) {
            mDevice.mServer.close();
        }
    }

    @Test
    public void startShowsTheWindowAndTheCommandTemplates() {
        assertTrue(mFrame.isVisible());
        assertEquals("Kaleido Remote control utility over Port:13000", mFrame.getTitle());
        assertEquals("No Command has been sent.", answer().getText());
        assertTrue(command().isEditable());
        assertEquals(32, command().getItemCount());
    }

    @Test
    public void deviceTypeIsOneChoiceAndFillsTheRoomContext() throws Exception {
        onEdt(() -> field(0).setText("HOST"));
        click("Alto");
        assertChecked(false, true, false);
        assertFalse(field(1).isEnabled());
        assertEquals("HOST_0_4_0_0", field(1).getText());
        click("K2");
        click("K2");
        assertChecked(false, false, true);
        assertEquals("HOST_0_4_0_0", field(1).getText());
        click("KX");
        click("KX");
        assertChecked(true, false, false);
        assertTrue(field(1).isEnabled());
        assertEquals("", field(1).getText());
    }

    @Test
    public void connectOpensTheSessionWithTheRoomContext() throws Exception {
        mDevice = new Device(false);
        connect("127.0.0.1", "ROOM");
        assertEquals("<openID>ROOM</openID>", mDevice.next());
        assertEquals("<re><openID>ROOM</openID></re>\n", connectAnswer().getText());

        // With Alto the room is the IP field plus _0_4_0_0, taken at Connect time.
        onEdt(() -> field(0).setText(""));
        click("Alto");
        connect("127.0.0.1", null);
        // Connecting again closed the first session.
        assertEquals("EOF", mDevice.next());
        assertEquals("<openID>127.0.0.1_0_4_0_0</openID>", mDevice.next());

        // A device that does not answer in time is reported, and the window is free again.
        mDevice.mDelay = 5000;
        connect("127.0.0.1", null);
        assertEquals("Could not reach: 127.0.0.1", connectAnswer().getText());
    }

    @Test
    public void sendCommandSendsTheTemplateOrTheTypedTextAndShowsEachReply() throws Exception {
        mDevice = new Device(false);
        connect("127.0.0.1", "ROOM");
        mDevice.next();
        onEdt(() -> command().setSelectedIndex(1));
        click("Send Command");
        assertEquals("<getKLayoutList/>", mDevice.next());
        assertEquals("<re><getKLayoutList/></re>\n", answer().getText());

        // Enter in the box's editor sends the typed text.
        onEdt(() -> {
            JTextField lEditor = (JTextField)command().getEditor().getEditorComponent();
            lEditor.setText("<getKRoom>A</getKRoom>");
            lEditor.postActionEvent();
        });
        assertEquals("<getKRoom>A</getKRoom>", mDevice.next());
        assertEquals("<re><getKRoom>A</getKRoom></re>\n", answer().getText());

        mDevice.mDelay = 5000;
        click("Send Command");
        assertEquals("Command failed: Read timed out", answer().getText());
    }

    @Test
    public void closeEndsTheSessionAndDisposesTheWindow() throws Exception {
        mDevice = new Device(false);
        connect("127.0.0.1", "ROOM");
        mDevice.next();
        onEdt(() -> mFrame.dispatchEvent(new WindowEvent(mFrame, WindowEvent.WINDOW_CLOSING)));
        assertEquals("EOF", mDevice.next());
        assertFalse(mFrame.isDisplayable());
    }

    @Test
    public void connectAndSendReportTheirErrors() throws Exception {
        connect("", "ROOM");
        assertEquals("An IP address is required before connecting!", connectAnswer().getText());
        click("Send Command");
        assertEquals("Session not opened, please connect first!", answer().getText());

        // Nothing listens on port 13000 yet.
        connect("127.0.0.1", "ROOM");
        assertEquals("Could not connect to: 127.0.0.1 on port 13000!", connectAnswer().getText());
        onEdt(() -> answer().setText(""));
        click("Send Command");
        assertEquals("Session not opened, please connect first!", answer().getText());

        connect("no-such-host.invalid", "ROOM");
        assertEquals("Could not reach: no-such-host.invalid", connectAnswer().getText());

        // The device resets the session after the openID reply.
        mDevice = new Device(true);
        connect("127.0.0.1", "ROOM");
        mDevice.next();
        assertEquals("RESET", mDevice.next());
        click("Send Command");
        assertEquals("Session was reset by the Kaleido, please reconnect!", answer().getText());
    }

    /**
     * Types the IP and, when given, the room context, then clicks Connect.
     */
    private void connect(String pIp, String pRoom) throws Exception {
        onEdt(() -> {
            field(0).setText(pIp);
            if (pRoom != null) {
                field(1).setText(pRoom);
            }
        });
        click("Connect");
    }

    /**
     * Checks which of KX, Alto and K2 are checked.
     */
    private void assertChecked(boolean pKx, boolean pAlto, boolean pK2) {
        assertEquals(List.of(pKx, pAlto, pK2), List.of(find(JCheckBox.class, 0).isSelected(),
                find(JCheckBox.class, 1).isSelected(), find(JCheckBox.class, 2).isSelected()));
    }

    /** The IP field (0) or the room context field (1). */
    private JTextField field(int pIndex) {
        return find(JTextField.class, pIndex);
    }

    /** The editable command box. */
    @SuppressWarnings("unchecked")
    private JComboBox<String> command() {
        return find(JComboBox.class, 0);
    }

    /** The label beside Connect. */
    private JLabel connectAnswer() {
        return find(JLabel.class, 2);
    }

    /** The answer area. */
    private JTextArea answer() {
        return find(JTextArea.class, 0);
    }

    /**
     * The component of the given type at the given index in the window, depth first, leaving the
     * inside of the combo box aside.
     */
    private <T> T find(Class<T> pType, int pIndex) {
        List<T> lFound = new ArrayList<>();
        List<Component> lToVisit = new ArrayList<>(List.of(mFrame.getContentPane()));
        while (!lToVisit.isEmpty()) {
            Component lComponent = lToVisit.remove(0);
            if (pType.isInstance(lComponent)) {
                lFound.add(pType.cast(lComponent));
            }
            if (lComponent instanceof Container && !(lComponent instanceof JComboBox)) {
                lToVisit.addAll(0, List.of(((Container)lComponent).getComponents()));
            }
        }
        return lFound.get(pIndex);
    }

    /**
     * Clicks the button or box that shows the given text, on the Swing event thread.
     */
    private void click(String pText) throws Exception {
        for (int lIndex = 0;; lIndex++) {
            AbstractButton lButton = find(AbstractButton.class, lIndex);
            if (pText.equals(lButton.getText())) {
                onEdt(lButton::doClick);
                return;
            }
        }
    }

    /**
     * Runs on the Swing event thread and waits for it.
     */
    private static void onEdt(Runnable pRunnable) throws Exception {
        SwingUtilities.invokeAndWait(pRunnable);
    }

    /**
     * A small device for the tests: it records each line it receives, then "EOF" when a session
     * ends, and answers each line with it inside re in one write, after mDelay ms; a resetting one
     * resets each session after its first reply and records "RESET".
     */
    private static class Device {

        /** The server socket. */
        private final ServerSocket mServer = new ServerSocket();

        /** The lines received. */
        private final BlockingQueue<String> mLines = new LinkedBlockingQueue<>();

        /** How long each answer waits, in milliseconds. */
        private volatile long mDelay;

        Device(boolean pReset) throws IOException {
            mServer.setReuseAddress(true);
            mServer.bind(new InetSocketAddress("127.0.0.1", 13000));
            new Thread(() -> {
                try {
                    while (true) {
                        Socket lSession = mServer.accept();
                        new Thread(() -> serve(lSession, pReset)).start();
                    }
                }
                catch (IOException e) {
                    // The server was closed.
                }
            }).start();
        }

        private void serve(Socket pSession, boolean pReset) {
            try (Socket lSession = pSession) {
                BufferedReader lIn = new BufferedReader(new InputStreamReader(
                        lSession.getInputStream(), StandardCharsets.UTF_8));
                for (String lLine; (lLine = lIn.readLine()) != null;) {
                    mLines.add(lLine);
                    Thread.sleep(mDelay);
                    lSession.getOutputStream().write(("<re>" + lLine + "</re>\n")
                            .getBytes(StandardCharsets.UTF_8));
                    if (pReset) {
                        lSession.setSoLinger(true, 0);
                        lSession.close();
                        mLines.add("RESET");
                        return;
                    }
                }
                mLines.add("EOF");
            }
            catch (IOException | InterruptedException e) {
                mLines.add(e.toString());
            }
        }

        /**
         * The next line received, waiting up to 5 seconds.
         */
        String next() throws InterruptedException {
            return mLines.poll(5, TimeUnit.SECONDS);
        }
    }
}
