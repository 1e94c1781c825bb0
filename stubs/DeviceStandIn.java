/*
 * A stand-in for the multiviewer device that TalreRio_2 talks to over port 13000, not the device.
 * It listens on 127.0.0.1 port 13000 and reads each session line by line (UTF-8). It answers
 * every line with <ack/> when the line is one well-formed element (<name/>, <name .../> or
 * <name>...</name> with the same name at both ends), else with <nack/>, and prints each line it
 * receives after the room named in that session's openID line. It models nothing else.
 *
 * Started with no build step: java stubs/DeviceStandIn.java
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class DeviceStandIn.
 */
public class DeviceStandIn {

    //.................Attributes...................................

    /** One element: <name/>, <name .../> or <name>...</name>. */
    private static final Pattern ELEMENT = Pattern.compile(
            "<([A-Za-z_][\\w.:-]*)(\\s[^<>]*)?/>|<([A-Za-z_][\\w.:-]*)(\\s[^<>]*)?>[^<]*</\\3>");

    /** The room of an openID line. */
    private static final Pattern OPEN_ID = Pattern.compile("<openID>([^<]*)</openID>");

    //....................Methods......................................

    /**
     * Main method: serves every session, each on its own thread, until stopped.
     *
     * @param args the arguments
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void main(String[] args) throws IOException {
        ServerSocket lServer = new ServerSocket(13000, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Device stand-in listening on 127.0.0.1 port 13000");
        while (true) {
            Socket lSession = lServer.accept();
            new Thread(() -> serve(lSession)).start();
        }
    }

    /**
     * Answers each line of one session.
     *
     * @param pSession the session
     */
    private static void serve(Socket pSession) {
        String lRoom = "";
        try (Socket lSession = pSession) {
            BufferedReader lIn = new BufferedReader(new InputStreamReader(
                    lSession.getInputStream(), StandardCharsets.UTF_8));
            OutputStream lOut = lSession.getOutputStream();
            for (String lLine; (lLine = lIn.readLine()) != null;) {
                Matcher lOpenId = OPEN_ID.matcher(lLine);
                if (lOpenId.matches()) {
                    lRoom = lOpenId.group(1);
                }
                System.out.println(lRoom + ": " + lLine);
                // The reply is written in one write, so that the program's reads see all of it.
                String lReply = ELEMENT.matcher(lLine).matches() ? "<ack/>\n" : "<nack/>\n";
                lOut.write(lReply.getBytes(StandardCharsets.UTF_8));
                lOut.flush();
            }
        }
        catch (IOException e) {
            System.out.println(lRoom + ": " + e);
        }
    }
}
