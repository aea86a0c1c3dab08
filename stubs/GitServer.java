/*
 * Stand-in for the host app's git server, which can't be reached from here. It commits
 * stubs/android_hostapp on branch master into a fresh repository and serves it on 127.0.0.1 as
 * /android/android_hostapp.git over git's smart HTTP protocol, through `git http-backend`.
 *
 * Run from the project root: java stubs/GitServer.java PORT [USER PASSWORD]
 * PORT 0 picks a free port; with USER and PASSWORD every request needs HTTP basic authentication.
 * The first line printed is the repository's URL.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

public class GitServer {
    private static final String REPOSITORY = "/android/android_hostapp.git";

    public static void main(String[] args) throws Exception {
        File root = Files.createTempDirectory("git-server").toFile();
        String gitDir = new File(root, REPOSITORY).getPath();
        String workTree = new File("stubs/android_hostapp").getAbsolutePath();
        git("init", "-q", "--bare", "-b", "master", gitDir);
        git("--git-dir=" + gitDir, "--work-tree=" + workTree, "add", "-A");
        git("--git-dir=" + gitDir, "--work-tree=" + workTree, "-c", "user.name=stub",
                "-c", "user.email=stub@localhost", "commit", "-q", "-m", "Host app");

        String expected = args.length > 2 ? "Basic " + Base64.getEncoder().encodeToString(
                (args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8)) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"git\"");
                    exchange.sendResponseHeaders(401, -1);
                } else {
                    serve(exchange, root);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + REPOSITORY);
    }

    private static void git(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("git " + String.join(" ", args) + " failed");
        }
    }

    /** Runs git http-backend as CGI for one request and passes its answer on. */
    private static void serve(HttpExchange exchange, File root) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("git", "http-backend");
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Map<String, String> env = builder.environment();
        env.put("GIT_PROJECT_ROOT", root.getPath());
        env.put("GIT_HTTP_EXPORT_ALL", "1");
        env.put("PATH_INFO", exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        env.put("QUERY_STRING", query == null ? "" : query);
        env.put("REQUEST_METHOD", exchange.getRequestMethod());
        putHeader(env, "CONTENT_TYPE", exchange.getRequestHeaders().getFirst("Content-Type"));
        putHeader(env, "HTTP_CONTENT_ENCODING", exchange.getRequestHeaders().getFirst("Content-Encoding"));
        putHeader(env, "GIT_PROTOCOL", exchange.getRequestHeaders().getFirst("Git-Protocol"));
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(exchange.getRequestBody().readAllBytes());
        }
        byte[] output = process.getInputStream().readAllBytes();
        process.waitFor();

        int bodyStart = 0;
        int status = 200;
        while (true) {
            int end = bodyStart;
            while (output[end] != '\n') {
                end++;
            }
            String line = new String(output, bodyStart, end - bodyStart, StandardCharsets.ISO_8859_1).trim();
            bodyStart = end + 1;
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            String name = line.substring(0, colon);
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Status")) {
                status = Integer.parseInt(value.split(" ")[0]);
            } else {
                exchange.getResponseHeaders().add(name, value);
            }
        }
        int length = output.length - bodyStart;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        exchange.getResponseBody().write(output, bodyStart, length);
    }

    private static void putHeader(Map<String, String> env, String name, String value) {
        if (value != null) {
            env.put(name, value);
        }
    }
}
