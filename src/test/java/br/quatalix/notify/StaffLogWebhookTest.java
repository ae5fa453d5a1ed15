/*
 * Runs a local JDK HttpServer as the staff-log webhook and points config.yml at it. It scripts a
 * session in which the non-op alex and the op mod use commands in arena a1, and mod punishes bob
 * through a panel. Each request is queued as its method, Content-Type and body. The test takes
 * three requests and checks that mod's /bw list and the panel warning arrive as JSON embeds and
 * that nothing names alex. It then checks that no fourth request arrives within a second.
 */
package br.quatalix.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import br.quatalix.StandInHarness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class StaffLogWebhookTest extends StandInHarness {

    @Test
    void staffCommandsInAnArenaAndPanelPunishmentsArePosted() throws Exception {
        final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port, which getAddress reads back below to build the
        // URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/staff-log", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                // The request body is read byte by byte to the end of the stream before the reply
                // is sent.
                for (int b = in.read(); b >= 0; b = in.read()) {
                    body.write(b);
                }
                // One queue entry per request, with method, Content-Type and body joined by
                // spaces, in the form the asserts match.
                bodies.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                        + " " + new String(body.toByteArray(), StandardCharsets.UTF_8));
                // 204 with length -1 means the response has no body.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        http.start();
        try {
            setData("config.yml", "integracoes.staff-log.webhook-url",
                    "http://127.0.0.1:" + http.getAddress().getPort() + "/staff-log");
            installArena("a1", "solo");
            // alex is no staff: his command is not posted; mod's is, and the panel's warning too
            run("join alex", "join bob", "join mod", "op mod", "cmd bob /bw entrar a1", "cmd alex /bw entrar a1", "cmd alex /bw list",
                    "cmd mod /bw entrar a1", "cmd mod /bw list", "cmd mod /bw sair", "cmd mod /go bob",
                    "click mod 13", "click mod 10");
            List<String> posts = new ArrayList<String>();
            // Three posts are awaited, each for up to 10 seconds; a post that never came is added
            // as null and makes the contains checks below fail.
            for (int i = 0; i < 3; i++) {
                posts.add(bodies.poll(10, TimeUnit.SECONDS));
            }
            String all = posts.toString();
            // JSON escapes each line break as \n, so the Java literal has to spell it \\n.
            assertTrue(all.contains("POST application/json {\"username\":\"Nimbora Staff Log\",\"embeds\":[{\"title\":\"Staff Log - Comando\","
                    + "\"description\":\"**Staff:** `mod`\\n**Comando:** `/bw list`"), all);
            assertTrue(all.contains("\"title\":\"Staff Log - Punicao via Painel\",\"description\":\"**Staff:** `mod`\\n**Acao:** `Advertir`"
                    + "\\n**Punido:** `bob`\\n**Motivo:** `Chat toxico`\\n**Arena:** `a1`\""), all);
            assertTrue(!all.contains("`alex`"), all);
            // Exactly three requests: none comes within one more second.
            assertEquals(null, bodies.poll(1, TimeUnit.SECONDS));
        } finally {
            // stop(0) shuts the server down without a delay, even when an assert has failed.
            http.stop(0);
        }
    }
}
