package TalreRio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The Class TalreRio_2.
 */
public class TalreRio_2 extends JFrame implements ActionListener, KeyListener {

    //.................Attributes...................................

    /** The m gateway ip. */
    private JTextField mGatewayIp;

    /** The m room context. */
    private JTextField mRoomContext;

    /** The is kx. */
    private JCheckBox isKx;

    /** The is alto. */
    private JCheckBox isAlto;

    /** The is k2. */
    private JCheckBox isK2;

    /** The l connect button. */
    private JButton lConnectButton;

    /** The m command. */
    private JComboBox mCommand;

    /** The m connect answer. */
    private JLabel mConnectAnswer;

    /** The m gateway answer. */
    private JTextArea mGatewayAnswer;

    /** The s pane. */
    private JScrollPane sPane;

    /** The l send button. */
    private JButton lSendButton;

    /** The m socket. */
    private Socket mSocket;

    /** The in. */
    private BufferedReader in;

    /** The out. */
    private PrintWriter out;

    //....................Methods......................................

    /**
     * Instantiates a new gateway gui2_2.
     */
    public TalreRio_2() {
        // Optional: Sets a title for our frame. We can call its constructor.
        super("Kaleido Remote control utility over Port:13000");
        // The GUI is built and packed before setVisible so that the frame first appears at its
        // packed size.
        initGui();
        // Displays the application.
        setVisible(true);
    }

    /**
     * Main method.
     *
     * @param args the arguments
     */
    public static void main(String[] args) {
        new TalreRio_2();
    }

    /**
     * Inits the gui.
     */
    private void initGui() {

		// Use the system look and feel
		try {
			// On failure the stack trace is printed and the default look and feel stays in use.
			UIManager
					.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		// When I click on the close of the window
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Since the default close does nothing, this listener alone closes the socket and then
        // disposes the frame.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                dispose();
            }
        });

        //...................The Top Panel........................................

        // I am using BorderLayout manager in this example
        getContentPane().setLayout(new BorderLayout());

        // The Top panel of window
        JLabel lGatewayIpLabel = new JLabel("Kaleido IP: ");
        // One Dimension is shared by both top-row labels, the gateway field and the command label,
        // giving them the same preferred size.
        Dimension lDimension = new Dimension(100, 21);
        lGatewayIpLabel.setPreferredSize(lDimension);
        mGatewayIp = new JTextField();
        mGatewayIp.setPreferredSize(lDimension);
        mGatewayIp.addKeyListener(this);
        // The same left-aligned FlowLayout instance is used by all three panels.
        FlowLayout lLayout = new FlowLayout(FlowLayout.LEFT);

        // KX, Alto and K2 selection buttons
        isKx = new JCheckBox("KX");
        isKx.setSelected(true);
        isKx.setActionCommand("selectKx");
        isKx.addActionListener(this);
        isAlto = new JCheckBox("Alto");
        isAlto.setActionCommand("selectAlto");
        isAlto.addActionListener(this);
        isK2 = new JCheckBox("K2");
        isK2.setActionCommand("selectK2");
        isK2.addActionListener(this);

        // Room context and Connect button
        JLabel lRoomContextLabel = new JLabel("Room Context: ");
        lRoomContextLabel.setPreferredSize(new Dimension(85, 21));
        mRoomContext = new JTextField();
        mRoomContext.setPreferredSize(new Dimension(160, 21));
        mRoomContext.addKeyListener(this);
        lConnectButton = new JButton("Connect");
        lConnectButton.setActionCommand("Connect");
        lConnectButton.addActionListener(this);
        mConnectAnswer = new JLabel();
        mConnectAnswer.setPreferredSize(new Dimension(300, 21));
        JPanel lKaleidoPanel = new JPanel(lLayout);
        lKaleidoPanel.add(lGatewayIpLabel);
        lKaleidoPanel.add(mGatewayIp);
        lKaleidoPanel.add(isKx);
        lKaleidoPanel.add(isAlto);
        lKaleidoPanel.add(isK2);
        lKaleidoPanel.add(lRoomContextLabel);
        lKaleidoPanel.add(mRoomContext);
        lKaleidoPanel.add(lConnectButton);
        lKaleidoPanel.add(mConnectAnswer);
        getContentPane().add(lKaleidoPanel, BorderLayout.NORTH);

        //...................The Center Panel........................................

        // The Center panel of window
        JLabel lCommandLabel = new JLabel("Command to send: ");
        lCommandLabel.setPreferredSize(lDimension);
        String lCommands[] = {
                "<getKCurrentLayout/>",
                "<getKLayoutList/>",
                "<setKCurrentLayout>set LAYOUT_NAME</setKCurrentLayout>",
                "<setKStatusMessage>set id=\"AN_ID\" status=\"STATUS\" message=\"THE_MESSAGE\"</setKStatusMessage>",
                "<setKChannel>set channelname=\"CHANNEL_NAME\" monitor=\"MONITOR_NUMBER\" </setKChannel>",
                "<setKDynamicText>set address=\"ADDRESS\" text=\"NEW_TEXT\" </setKDynamicText>",
                "<setKTimer>set id=\"TIMER_ID\" preset=\"hh:mm:ss\" direction=\"UP-DOWN\" loop=\"ON-OFF\" </setKTimer>",
                "<setKTimer2>set TimerName=\"NAME\" StartTime=\"HH:MM:SS:FF\" PresetTime=\"HH:MM:SS:FF\" TimerMode=\"UP-DOWN-REMAINING\" EndMode=\"STOP-LOOP-OVERRUN\" </setKTimer2>",
                "<setKTimerTrigger>set id=\"TIMER_ID\" trigger=\"START-STOP-RESET\"</setKTimerTrigger>",
                "<setKFireAction>set name=\"NAME_OF_THE_ACTION\"</setKFireAction>",
                "<setKEnableAlarmGroup>set name=\"NAME_OF_GROUP\"</setKEnableAlarmGroup>",
                "<setKDisableAlarmGroup>set name=\"NAME_OF_GROUP\"</setKDisableAlarmGroup>",
                "<setKSaveLayout>set name=\"FILE_NAME\"</setKSaveLayout>",
                "<getKAudioOut/>",
                "<setKAudioOut>set Type=\"EMBEDDED\" Input=\"number\" Group=\"number\" AES=\"number\"</setKAudioOut>",
                "<getKAudioOutVolume/>",
                "<setKAudioOutVolume>set volume=\"-90-0\"</setKAudioOutVolume>",
                "<getKAudioOutMode/>",
                "<setKAudioOutMode>set mode=\"NORMAL-MUTE--20dB\"</setKAudioOutMode>",
                "<setKVerticalOffset>set offset=\"0-175\"</setKVerticalOffset>",
                "<setKIcontrolMode>set mode=\"0\"</setKIcontrolMode>",
                "<setKMouseColorA>set mouseColorA=\"FF00FF00\"</setKMouseColorA>",
                "<setKMouseColorB>set mouseColorB=\"FF00FF00\"</setKMouseColorB>",
                "<setKMouseColorC>set mouseColorC=\"FF00FF00\"</setKMouseColorC>",
                "<getKLayout>LAYOUT_NAME</getKLayout>",
                "<getKRoomList/>",
                "<getKRoom/>",
                "<getKRoom>ROOM_NAME</getKRoom>",
                "<getParameterInfo>get key=\"softwareVersion\"</getParameterInfo>",
                "<getParameterInfo>get key=\"systemName\"</getParameterInfo>",
                "<getParameterInfo>get key=\"systemProperty\" arg1=\"org.postgresql.core.PGStream.soTimeout\"</getParameterInfo>",
                "<getKDynamicText>set address=\"AN_ID\"</getKDynamicText>" };
        mCommand = new JComboBox(lCommands);
        mCommand.setEditable(true);
        mCommand.setPreferredSize(new Dimension(650, 21));
        // With an editable combo box this listener gets "comboBoxChanged" on selection and
        // "comboBoxEdited" when Enter is pressed in the editor; only the latter triggers a send.
        mCommand.addActionListener(this);
        lSendButton = new JButton("Send Command");
        lSendButton.setActionCommand("Send");
        lSendButton.addActionListener(this);
        JPanel lCommandPanel = new JPanel(lLayout);
        lCommandPanel.add(lCommandLabel);
        lCommandPanel.add(mCommand);
        lCommandPanel.add(lSendButton);
        getContentPane().add(lCommandPanel, BorderLayout.CENTER);

        //................Bottom Panel......................................

        // The JtextArea containing the answer in the bottom
        mGatewayAnswer = new JTextArea("No Command has been sent.", 5, 0);
        mGatewayAnswer.setEditable(false);
        mGatewayAnswer.setLineWrap(true);
        mGatewayAnswer.setWrapStyleWord(false);
        sPane = new JScrollPane(mGatewayAnswer);
        // The answer area wraps at any character, and the scroll pane's fixed preferred size sets
        // the window width through pack().
        sPane.setPreferredSize(new Dimension(975, 300));
        JPanel lAnswerPanel = new JPanel(lLayout);
        lAnswerPanel.add(sPane);
        getContentPane().add(lAnswerPanel, BorderLayout.SOUTH);

        // Displays all the previous on the screen
        mGatewayIp.requestFocusInWindow();
        pack(); // This set the optimal size for the window depending of its components
    }

    /**
     * Open id.
     *
     * @return the socket
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public Socket openID() throws IOException {
        // Only one session is held, so reconnecting closes the previous socket first.
        if (mSocket != null) {
            mSocket.close();
            mConnectAnswer.setText("");
        }
        mConnectAnswer.setText("Connecting...");
        // These handlers run on the event thread and the connect below blocks, so the frame is
        // repainted by hand to show "Connecting..." before the wait begins.
        Graphics g = getGraphics();
        update(g);

        // The socket is created unconnected so that connect can take a 3000 ms timeout. A timeout
        // throws SocketTimeoutException, which is an IOException but not a ConnectException, so it
        // ends up in the caller's "Could not reach" message.
        Socket lSocket = new Socket();
        // If the name cannot be resolved, an UnknownHostException (an IOException) is thrown,
        // which the caller reports. An empty field never gets here because actionPerformed checks
        // for it first.
        InetAddress kaleidoAddress = InetAddress.getByName(mGatewayIp.getText());
        InetSocketAddress remoteSocketAddress = new InetSocketAddress(kaleidoAddress, 13000);
        try {
            lSocket.connect(remoteSocketAddress, 3000);
        } catch (ConnectException e) {
            // The address is shown as a literal, also when a host name was typed.
            mConnectAnswer.setText("Could not connect to: " + kaleidoAddress.getHostAddress()
                    + " on port 13000!");
            update(g);
            // On a refused connection the unconnected socket is still returned and stored in
            // mSocket, so sendCommand's isConnected() check keeps refusing to send until a connect
            // succeeds.
            return lSocket;
        }

        // A device that does not reply must not freeze the window, so each read on this socket
        // gives up after 3000 ms with a SocketTimeoutException, which the callers report.
        lSocket.setSoTimeout(3000);

        String lRoomContext = mRoomContext.getText();

        // Both directions use UTF-8, and autoflush covers println only, not print.
        out = new PrintWriter(new OutputStreamWriter(lSocket.getOutputStream(),
                "UTF-8"), true);
        in = new BufferedReader(new InputStreamReader(lSocket.getInputStream(),
                "UTF-8"));
        // The session is opened by sending the room context inside an openID element before any
        // command; println on the autoflushing writer sends it at once.
        out.println("<openID>" + lRoomContext + "</openID>");
        out.flush();
        CharArrayWriter response = new CharArrayWriter();
        // The reply is read until end of stream or until ready() reports no more buffered input;
        // no terminator is looked for, so only what has already arrived is shown.
        for (int readChar = 0; (readChar = in.read()) != -1;) {
            response.append((char)readChar);
            if (!in.ready()) break;
        }
        mConnectAnswer.setText(response.toString());
        return lSocket;
    }

    /**
     * Send command.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void sendCommand() throws IOException {

        if ((mSocket != null) && mSocket.isConnected()) {
            mGatewayAnswer.setText("Command sent...");

            // This repaint shows "Command sent..." before the blocking read.
            Graphics g = getGraphics();
            update(g);
            // Because the combo box is editable, the typed text is what gets sent, not only the
            // listed templates.
            String lSelectedCommand = (String)mCommand.getSelectedItem();
            // An explicit "\n" with print gives the same line ending on every platform, and
            // because autoflush does not cover print, the flush below is what actually sends the
            // command.
            out.print(lSelectedCommand + "\n");
            out.flush(); // essential for output to appear immediately!

            // Wait so that the reply has time to arrive.
            try { Thread.sleep(500); } catch (InterruptedException ie) {}

            CharArrayWriter response = new CharArrayWriter();
            int ch;
            // This first read blocks until at least one character arrives or the read timeout ends,
            // so the pause above only gives the rest of the reply time to be buffered before
            // ready() is polled.
            ch = in.read();
            // The PrintWriter hides a write to a reset session, so end of stream here means the
            // session was closed or reset by the Kaleido.
            if (ch == -1) throw new SocketException("Connection reset");
            response.append((char)ch);
            while(in.ready()){
            	ch = in.read();
            	response.append((char)ch);
            }
            mGatewayAnswer.setText(response.toString());
            update(g);
        }
        else {
            mGatewayAnswer.setText("Session not opened, please connect first!");
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        String lAction = e.getActionCommand();
        if (lAction.equals("Connect")) {
            if (mGatewayIp.getText().equals("")) {
                mConnectAnswer
                        .setText("An IP address is required before connecting!");
            }
            else {
                mConnectAnswer.setText("");
                // When KX is not selected, the room context is derived from the gateway field,
                // e.g. HOST becomes HOST_0_4_0_0, and whatever was typed is overwritten.
                if (isKx.isSelected() != true) {
                    mRoomContext.setText(mGatewayIp.getText() + "_0_4_0_0");
                }
                try {
                    mSocket = openID();
                }
                catch (IOException e1) {
                    mConnectAnswer.setText("Could not reach: " + mGatewayIp.getText());
                }
            }
        }
        else {
            if (lAction.equals("Send")) {
                try {
                    sendCommand();
                }
                catch (SocketException se) {
                    mGatewayAnswer
                            .setText("Session was reset by the Kaleido, please reconnect!");
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                    mGatewayAnswer.setText("Command failed: " + e1.getMessage());
                }
            }
            else
                if (lAction.equals("selectKx")) {
                    // The three checkboxes behave as a radio group: unchecking the selected one
                    // re-selects it, so exactly one stays selected.
                    if (isKx.isSelected() == true) {
                        isAlto.setSelected(false);
                        isK2.setSelected(false);
                        // KX lets the room context be typed, so the field is cleared and
                        // re-enabled.
                        mRoomContext.setText("");
                        mRoomContext.setEnabled(true);
                    }
                    else isKx.setSelected(true);
                }
                else
                    if (lAction.equals("selectAlto")) {
                        if (isAlto.isSelected() == true) {
                            isKx.setSelected(false);
                            isK2.setSelected(false);
                            // Alto and K2 lock the room context and fill it from the gateway field
                            // at the moment of selection; later edits to the gateway field are
                            // picked up on Connect.
                            mRoomContext.setEnabled(false);
                            mRoomContext.setText(mGatewayIp.getText() + "_0_4_0_0");
                            Graphics g = getGraphics();
                            update(g);
                        }
                        else isAlto.setSelected(true);
                    }
                    else
                        if (lAction.equals("selectK2")) {
                            if (isK2.isSelected() == true) {
                                isKx.setSelected(false);
                                isAlto.setSelected(false);
                                mRoomContext.setEnabled(false);
                                mRoomContext.setText(mGatewayIp.getText() + "_0_4_0_0");
                                Graphics g = getGraphics();
                                update(g);
                            }
                            else isK2.setSelected(true);
                        }
                        else
                            if (lAction.equals("comboBoxEdited")) {
                                // Send a Click.
                                lSendButton.doClick(100);
                            }
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased(KeyEvent e) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped(KeyEvent e) {
        // Enter in either IP field clicks Connect, and doClick(100) shows the button pressed for
        // 100 ms.
        if ((e.getKeyChar() == '\n')
                && (mGatewayIp.hasFocus() || mRoomContext.hasFocus())) {
            // Send a Click if Enter is hit.
            lConnectButton.doClick(100);
        }
    }
}
