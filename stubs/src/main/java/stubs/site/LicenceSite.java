// Stand-in of the licence site, for runs of the plug-in on the host: it serves 127.0.0.1 on the
// given port, prints every request, and refuses every licence with a 403. It never issues a token.
package stubs.site;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceSite {
    private LicenceSite() {}

    /** {@code java -cp golem-host.jar stubs.site.LicenceSite <port>} */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: stubs.site.LicenceSite <port>");
            System.exit(2);
        }
        var out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            var refusal = new JsonObject();
            refusal.addProperty("code", "licence-refused");
            refusal.addProperty("message", "Ключ лицензии не принят.");
            byte[] bytes = refusal.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, bytes.length);
            try (var response = exchange.getResponseBody()) {
                response.write(bytes);
            }
        });
        server.start();
        out.println("licence site stand-in: http://127.0.0.1:" + server.getAddress().getPort());
    }
}
