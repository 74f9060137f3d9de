/*
 * Stand-in for an Oracle GoldenGate Data Stream: a small WebSocket server on loopback. It checks Basic auth,
 * honours ?begin= (earliest, now, or a record's pos: the records after it), and sends each record of a file
 * (one JSON change record a line) as a text frame holding a JSON array; lines appended later follow.
 * Run: java -cp stubs/target/stubs-<version>.jar stubs.goldengate.DataStreamServer --port 9011 --user ogg --password ogg --file <records>
 */
package stubs.goldengate;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataStreamServer implements AutoCloseable {
    private static final Pattern POS = Pattern.compile("\"pos\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final String user;
    private final String password;
    private final Path records;
    private final ServerSocket server;
    private volatile boolean closed;

    public DataStreamServer(int port, String user, String password, Path records) throws IOException {
        this.user = user;
        this.password = password;
        this.records = records;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "ogg-stream-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--port", "9011", "--user", "ogg", "--password", "ogg"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--file")) {
            System.err.println("usage: DataStreamServer [--port 9011] [--user ogg] [--password ogg] --file <records, one JSON record a line>");
            System.exit(2);
        }
        DataStreamServer server = new DataStreamServer(Integer.parseInt(options.get("--port")), options.get("--user"),
                options.get("--password"), Path.of(options.get("--file")));
        System.out.println("GoldenGate Data Stream stand-in on ws://127.0.0.1:" + server.getPort() + "/services/v2/stream/<name>, records from " + options.get("--file"));
        Thread.currentThread().join();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                Thread client = new Thread(() -> serve(socket), "ogg-stream-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            Map<String, String> headers = new HashMap<>();
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(headers.get("authorization"))) {
                out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"GoldenGate\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                System.out.println("refused a client: wrong or missing credentials");
                return;
            }
            // The upgrade is answered without checking the request method, the Upgrade header or
            // Sec-WebSocket-Version, and even when Sec-WebSocket-Key is absent, whereas a
            // WebSocket server is required by the protocol to refuse such a handshake instead of
            // switching protocols.
            String key = headers.get("sec-websocket-key");
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String begin = begin(requestLine);
            List<String> lines = lines();
            int next;
            if ("earliest".equals(begin)) {
                next = 0;
            } else if ("now".equals(begin)) {
                next = lines.size();
            } else {
                next = indexOfPos(lines, begin) + 1;
                if (next == 0) {
                    System.out.println("refused a client: unknown position " + begin);
                    frame(out, 0x8, closePayload(1008, "unknown position"));
                    return;
                }
            }
            System.out.println("client connected, begin=" + begin + ", sending from record " + (next + 1));
            Thread closer = new Thread(() -> awaitClose(socket), "ogg-stream-reader");
            closer.setDaemon(true);
            closer.start();
            while (!closed && !socket.isClosed()) {
                lines = lines();
                for (; next < lines.size(); next++) {
                    frame(out, 0x1, ("[" + lines.get(next) + "]").getBytes(StandardCharsets.UTF_8));
                    System.out.println("sent record " + (next + 1) + " pos=" + pos(lines.get(next)));
                }
                Thread.sleep(200);
            }
        } catch (Exception e) {
            if (!closed) {
                System.out.println("client gone: " + e.getMessage());
            }
        }
    }

    private static String begin(String requestLine) {
        Matcher matcher = Pattern.compile("[?&]begin=([^& ]*)").matcher(requestLine == null ? "" : requestLine);
        return matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : "now";
    }

    private List<String> lines() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(records, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static int indexOfPos(List<String> lines, String pos) {
        for (int i = 0; i < lines.size(); i++) {
            if (pos.equals(pos(lines.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    private static String pos(String record) {
        Matcher matcher = POS.matcher(record);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Reads the client's frames until it closes; answers a close and a ping. */
    private void awaitClose(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int opcode = in.readUnsignedByte() & 0x0F;
                int second = in.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                // Client frames are accepted whether or not they are masked, whereas under the
                // WebSocket protocol a server must close the connection when a client frame
                // arrives unmasked.
                byte[] mask = new byte[(second & 0x80) != 0 ? 4 : 0];
                in.readFully(mask);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length && mask.length == 4; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 0x8) {
                    frame(out, 0x8, payload);
                    socket.close();
                    return;
                }
                if (opcode == 0x9) {
                    frame(out, 0xA, payload);
                }
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static byte[] closePayload(int code, String reason) {
        byte[] text = reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[text.length + 2];
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(text, 0, payload, 2, text.length);
        return payload;
    }

    private static synchronized void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            out.write(payload.length);
        } else if (payload.length < 65536) {
            out.write(126);
            out.write(payload.length >> 8);
            out.write(payload.length);
        } else {
            out.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((long) payload.length >> shift));
            }
        }
        out.write(payload);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
    }
}
