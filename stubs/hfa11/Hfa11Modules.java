/*
 * A plain stand-in for HF-A11 Wi-Fi modules, the device that the app upgrades and that this machine
 * lacks. Not the module's firmware: only what the app talks to, each module on a loopback address.
 * - answers "HF-A11ASSISTHREAD" on UDP 48899 with "<ip>,<mac>,HF-A11" for each module;
 * - serves http://<ip>/status_cn.html (Basic auth admin:admin) with var cover_ver = "<version>";
 * - takes the multipart upload at http://<ip>/data_success.html and from then on reports the
 *   version written in the uploaded file.
 * A module may play one fault, so that the app's error paths can be reached.
 */
package hfa11;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hfa11Modules implements Closeable {

    public enum Fault {
        NONE, STATUS_HTTP_ERROR, STATUS_EMPTY, STATUS_NO_VERSION, UPLOAD_HTTP_ERROR, UPLOAD_EMPTY, KEEP_VERSION
    }

    private static final String AUTHORIZATION = "Basic "
            + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static final Pattern VERSION = Pattern.compile("V\\d+\\.\\d+\\.\\d+");

    private final DatagramSocket discoverySocket;
    private final List<Module> modules = new CopyOnWriteArrayList<>();

    /** Listens for discovery on discoveryIp, UDP 48899: the address that the app broadcasts to. */
    public Hfa11Modules(String discoveryIp) throws IOException {
        discoverySocket = new DatagramSocket(new InetSocketAddress(discoveryIp, 48899));
        Thread responder = new Thread(this::answerDiscovery, "hfa11-discovery");
        responder.setDaemon(true);
        responder.start();
    }

    /** Starts a module with its web server on ip, port 80. */
    public Module start(String ip, String mac, String version) throws IOException {
        Module module = new Module(ip, mac, version);
        modules.add(module);
        return module;
    }

    /** The module leaves the network: no more discovery replies, no web server. */
    public void stop(Module module) {
        modules.remove(module);
        module.server.stop(0);
    }

    @Override
    public void close() {
        discoverySocket.close();
        for (Module module : modules) {
            stop(module);
        }
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[512];
        while (!discoverySocket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                discoverySocket.receive(request);
                String command = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (!command.equals("HF-A11ASSISTHREAD")) {
                    continue;
                }
                for (Module module : modules) {
                    byte[] reply = (module.ip + "," + module.mac + ",HF-A11").getBytes(StandardCharsets.UTF_8);
                    discoverySocket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or one reply lost
            }
        }
    }

    public static class Module {

        private final String ip;
        private final String mac;
        private final HttpServer server;
        private volatile String version;
        private volatile Fault fault = Fault.NONE;

        Module(String ip, String mac, String version) throws IOException {
            this.ip = ip;
            this.mac = mac;
            this.version = version;
            server = HttpServer.create(new InetSocketAddress(ip, 80), 0);
            server.createContext("/status_cn.html", this::status);
            server.createContext("/data_success.html", this::upload);
            server.start();
        }

        public String getVersion() {
            return version;
        }

        public void setFault(Fault fault) {
            this.fault = fault;
        }

        private void status(HttpExchange exchange) throws IOException {
            if (authorized(exchange)) {
                switch (fault) {
                    case STATUS_HTTP_ERROR: answer(exchange, 500, "error"); break;
                    case STATUS_EMPTY: answer(exchange, 200, ""); break;
                    case STATUS_NO_VERSION: answer(exchange, 200, "<html><script>var sw_ver = \"" + version + "\";</script></html>"); break;
                    default: answer(exchange, 200, "<html><script>\nvar cover_ver = \"" + version + "\";\n</script></html>");
                }
            }
        }

        private void upload(HttpExchange exchange) throws IOException {
            if (!authorized(exchange)) {
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=", "");
            String command = null;
            String file = null;
            for (String part : body.split("--" + Pattern.quote(boundary))) {
                int contentStart = part.indexOf("\r\n\r\n");
                if (contentStart < 0) {
                    continue;
                }
                String content = part.substring(contentStart + 4, Math.max(contentStart + 4, part.length() - 2));
                if (part.contains("name=\"CMD\"")) {
                    command = content;
                } else if (part.contains("name=\"files\"")) {
                    file = content;
                }
            }
            if (!"SW_UPLOAD".equals(command) || file == null || fault == Fault.UPLOAD_HTTP_ERROR) {
                answer(exchange, 500, "upload refused");
                return;
            }
            Matcher written = VERSION.matcher(file);
            if (fault != Fault.KEEP_VERSION && written.find()) {
                version = written.group();
            }
            answer(exchange, 200, fault == Fault.UPLOAD_EMPTY ? "" : "<html>Upload success, restarting</html>");
        }

        private static boolean authorized(HttpExchange exchange) throws IOException {
            if (AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                return true;
            }
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"HF-A11\"");
            answer(exchange, 401, "unauthorized");
            return false;
        }

        private static void answer(HttpExchange exchange, int code, String page) throws IOException {
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
