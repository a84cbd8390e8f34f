/*
 * Stand-in for the update site (MainActivity.SITE), which can't be had here. It serves the files
 * of one folder over HTTP on 127.0.0.1, as a static site does: a GET of a path answers 200 with
 * that file's bytes, whatever query follows the path, and 404 when there is no such file.
 * Runs alone as `java stubs/UpdateSite.java FOLDER PORT`; the start and the tests run it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class UpdateSite implements Closeable {
    private final HttpServer server;

    /** Serves {@code folder} on {@code port}, or on a free port when it is 0. */
    public UpdateSite(Path folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                // getPath leaves the query out
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
                if (!Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
    }

    /** The origin to hand to MainActivity as its "update_origin". */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateSite site = new UpdateSite(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + site.origin());
    }
}
