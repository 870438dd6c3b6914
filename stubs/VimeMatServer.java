// Stand-in for the vimeMat server, which cannot be had here: not the real server. It listens on
// the loopback address and, for each connection, writes the lines of a windows file as they are
// (one path-transaction window a line) and closes the connection, until it is stopped.
// Start it as: java stubs/VimeMatServer.java <port> <windows-file>

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class VimeMatServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.valueOf(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("vimeMat stand-in serving " + args[1] + " on port " + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    OutputStream out = socket.getOutputStream();
                    out.write(Files.readAllBytes(Paths.get(args[1])));
                    out.flush();
                }
            }
        }
    }
}
