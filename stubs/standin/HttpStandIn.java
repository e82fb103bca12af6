// The HTTP side shared by the stand-in servers (not part of any real service): it reads a
// request's parameters from the query, a form body or a multipart body (files as byte[]) and
// sends the JSON answer.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpStandIn implements HttpHandler
{
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    protected HttpServer server;

    /** The answer to a request for path, a parameter's value being a String or, for a file, a byte[]. */
    protected abstract JSONObject answer(String path, Map<String, Object> params) throws JSONException;

    protected HttpStandIn serve(HttpServer server) {
        this.server = server;
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            readMultipart(new String(body, StandardCharsets.ISO_8859_1), "--" + type.substring(type.indexOf("boundary=") + 9), params);
        } else {
            readForm(new String(body, StandardCharsets.UTF_8), params);
        }
        byte[] reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), params).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static void readForm(String form, Map<String, Object> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** The body is read as ISO-8859-1, so each character stands for one byte. */
    private static void readMultipart(String body, String boundary, Map<String, Object> params) {
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find()) {
                byte[] value = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                boolean file = part.substring(0, headersEnd).contains("filename=");
                params.put(name.group(1), file ? value : new String(value, StandardCharsets.UTF_8));
            }
        }
    }
}
