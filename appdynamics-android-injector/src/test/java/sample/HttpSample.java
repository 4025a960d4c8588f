/*
 * Test input that makes each kind of network call the rewrite targets and prints what it gets
 * back. A local HTTP server on a free port answers every path with "hello " plus the request URI,
 * and returns 404 for /missing. The calls cover response code, header and body reads, an error
 * stream, and an HttpClient request. After the server stops, a connect to a port with no listener
 * shows the failure path.
 */
package sample;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Test input: HttpURLConnection and HttpClient calls against a local server, then a refused
 * connection.
 */
public class HttpSample implements HttpHandler {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpSample());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpURLConnection ok = (HttpURLConnection) new URL(base + "/ok").openConnection();
            System.out.println("code " + ok.getResponseCode());
            // The header is 9 because the body sent for /ok, "hello /ok", is 9 bytes.
            System.out.println("length " + ok.getHeaderField("Content-length"));
            System.out.println("body " + read(ok.getInputStream()));
            HttpURLConnection missing = (HttpURLConnection) new URL(base + "/missing").openConnection();
            System.out.println("code " + missing.getResponseCode());
            // A 404 response has its body in the error stream rather than the input stream.
            System.out.println("error " + read(missing.getErrorStream()));
            HttpClient client = new DefaultHttpClient();
            System.out.println("client " + client.execute(new HttpGet(base + "/client")).getStatusLine().getStatusCode());
        } finally {
            server.stop(0);
        }
        // Binding to port 0 and closing at once leaves a port with no listener, so the connect
        // below is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        URLConnection refused = new URL("http://127.0.0.1:" + closed.getLocalPort() + "/refused").openConnection();
        try {
            // connect is called on a plain URLConnection, not an HttpURLConnection.
            refused.connect();
        } catch (IOException e) {
            System.out.println("caught " + e.getClass().getName());
        }
        // Only constructs the object; no info point method runs, so nothing is printed.
        new InfoPoints();
    }

    private static String read(InputStream in) throws IOException {
        // Returns only the first line, which here is the whole body.
        return new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = ("hello " + exchange.getRequestURI()).getBytes("UTF-8");
        // The exact body length is sent, so the Content-length header matches the bytes written.
        exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
