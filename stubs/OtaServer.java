// Stand-in for the game's OTA server, which is not part of this project: serves a folder of web files
// as the app's hot update. Run: java stubs/OtaServer.java <folder> <version> [port, default 8080]
//   GET /api/app/manifest    {"code":0,"data":{"www":"<version>","files":{"<path>":"<sha1>"}}}, read from the folder at each request
//   GET /api/app/ota/<path>  that file's bytes; anything else 404
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OtaServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        String version = args[1];
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            try {
                if (path.equals("/api/app/manifest")) {
                    body = manifest(root, version).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/api/app/ota/")) {
                    Path f = root.resolve(path.substring("/api/app/ota/".length())).normalize();
                    if (f.startsWith(root) && Files.isRegularFile(f)) body = Files.readAllBytes(f);
                }
            } catch (Exception e) {
                System.err.println(path + ": " + e);
            }
            System.out.println("GET " + path + " -> " + (body == null ? 404 : 200));
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("OTA server on http://127.0.0.1:" + port + ", serving " + root + " as v" + version);
    }

    static String manifest(Path root, String version) throws Exception {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder json = new StringBuilder();
        for (Path f : files) {
            String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
            json.append(json.length() == 0 ? "" : ",").append(quote(rel)).append(':').append(quote(sha1(f)));
        }
        return "{\"code\":0,\"data\":{\"www\":" + quote(version) + ",\"files\":{" + json + "}}}";
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static String sha1(Path f) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f));
        return String.format("%040x", new BigInteger(1, digest));
    }
}
