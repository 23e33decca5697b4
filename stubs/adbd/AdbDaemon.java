/*
 * Stand-in for the device's ADB daemon (a device is not rebuilt): speaks the ADB protocol on 127.0.0.1,
 * accepts the client's public key, as when the user taps Allow, and echoes and runs each shell line:
 * commands joined by && run while each succeeds, exit closes the shell, and the device callback runs
 * every other command and says whether it worked.
 */
package adbd;

import static com.tananaev.adblib.AdbProtocol.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class AdbDaemon implements Closeable {

    private final ServerSocket server;

    private final Predicate<String> device;

    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public AdbDaemon(int port, Predicate<String> device) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.device = device;
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    clients.add(socket);
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    private void serve(Socket socket) {
        String input = "";
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[ADB_HEADER_LENGTH];
                in.readFully(header);
                ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = fields.getInt(), arg0 = fields.getInt();
                byte[] payload = new byte[fields.getInt(12)];
                in.readFully(payload);
                if (command == CMD_CNXN || command == CMD_AUTH && arg0 == AUTH_TYPE_SIGNATURE) {
                    out.write(generateAuth(AUTH_TYPE_TOKEN, new byte[20]));
                } else if (command == CMD_AUTH) {
                    out.write(generateMessage(CMD_CNXN, CONNECT_VERSION, CONNECT_MAXDATA,
                            "device::\0".getBytes()));
                } else if (command == CMD_OPEN) {
                    Thread.sleep(50); // starting the shell; adblib's open() misses an instant answer
                    out.write(generateReady(1, arg0));
                } else if (command == CMD_WRTE) {
                    out.write(generateReady(1, arg0));
                    input += new String(payload, "UTF-8");
                    for (int end; (end = input.indexOf('\n')) >= 0; input = input.substring(end + 1)) {
                        out.write(generateWrite(1, arg0, input.substring(0, end + 1).getBytes("UTF-8")));
                        if (!run(input.substring(0, end))) out.write(generateClose(1, arg0));
                    }
                } else if (command == CMD_CLSE) {
                    return;
                }
            }
        } catch (Exception gone) {
        } finally {
            clients.remove(socket);
        }
    }

    /** Runs one command line; false when it reached exit. */
    private boolean run(String line) {
        for (String command : line.split("&&")) {
            if (command.trim().equals("exit")) return false;
            if (!device.test(command.trim())) break;
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : clients) socket.close();
    }
}
