// Replacement for ftp4j's FTPClient (no registry serves ftp4j here): a plain FTP client on java.net.Socket with
// passive-mode uploads, for the calls the app makes (connect, login, type, change/create directory, upload).
package it.sauronsoftware.ftp4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Talks FTP over one control socket: send writes a command and reads its reply, and check throws
 * FTPException for any code outside 2xx. Unlike ftp4j, no call checks that connect or login came
 * first, so an early call fails on a null socket or stream instead of an IllegalStateException.
 */
public class FTPClient {
    public static final int TYPE_BINARY = 2;

    private static final Pattern PASV = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    private String host;
    private Socket socket;
    private BufferedReader in;
    private OutputStream out;
    private boolean connected;
    private boolean authenticated;
    private int type;
    private int replyCode;
    private String replyText;

    public void connect(String host, int port) throws IOException, FTPException {
        this.host = host;
        socket = new Socket(host, port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = socket.getOutputStream();
        connected = true;
        read();
        check();
    }

    public void login(String username, String password) throws IOException, FTPException {
        send("USER " + username);
        if (replyCode == 331) {
            send("PASS " + password);
        }
        check();
        authenticated = true;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void changeDirectory(String path) throws IOException, FTPException {
        send("CWD " + path);
        check();
    }

    public void createDirectory(String directoryName) throws IOException, FTPException {
        send("MKD " + directoryName);
        check();
    }

    public void upload(File file) throws IOException, FTPException {
        // The local file is opened first, so that a missing one reaches nothing on the server.
        InputStream fileIn = new FileInputStream(file);
        try {
            // Unlike ftp4j, whose default automatic type chooses by file extension, every type but
            // TYPE_BINARY, including the default zero, uploads as TYPE A.
            send(type == TYPE_BINARY ? "TYPE I" : "TYPE A");
            check();
            send("PASV");
            check();
            Matcher m = PASV.matcher(replyText);
            if (!m.find()) {
                throw new FTPException(replyCode, replyText);
            }
            // Like ftp4j by default, the data connection goes to the control connection's host, at the given port.
            Socket data = new Socket(host, Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6)));
            try {
                send("STOR " + file.getName());
                if (replyCode != 125 && replyCode != 150) {
                    throw new FTPException(replyCode, replyText);
                }
                OutputStream dataOut = data.getOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = fileIn.read(buffer)) != -1; ) {
                    dataOut.write(buffer, 0, n);
                }
            } finally {
                data.close();
            }
        } finally {
            fileIn.close();
        }
        read();
        check();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void disconnect(boolean sendQuitCommand) throws IOException, FTPException {
        try {
            if (sendQuitCommand) {
                send("QUIT");
            }
        } finally {
            connected = false;
            authenticated = false;
            socket.close();
        }
    }

    private void send(String command) throws IOException {
        out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        read();
    }

    // Reads one reply, of one line ("227 text") or of several ("227-text" ... "227 text").
    private void read() throws IOException {
        String line = in.readLine();
        if (line == null || line.length() < 3) {
            throw new IOException("FTP connection closed");
        }
        replyCode = Integer.parseInt(line.substring(0, 3));
        StringBuilder text = new StringBuilder(line.substring(Math.min(4, line.length())));
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            do {
                line = in.readLine();
                if (line == null) {
                    throw new IOException("FTP connection closed");
                }
                text.append('\n').append(line.startsWith(end) ? line.substring(4) : line);
            } while (!line.startsWith(end));
        }
        replyText = text.toString();
    }

    // A 2xx reply is a success; any other one is the server's refusal.
    private void check() throws FTPException {
        if (replyCode / 100 != 2) {
            throw new FTPException(replyCode, replyText);
        }
    }
}
