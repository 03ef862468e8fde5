/*
 * Stand-in for the news portal server (it can't be had here): a small server on the JDK's HTTP
 * server that answers every address of the app's Constants from the data in portal/portal.json
 * and the images in portal/uploads/, in the JSON forms that net.ralrera.anbound.json parses,
 * encrypted and gzipped as RequestBuilder expects. It also serves as an HTTP proxy that asks for
 * the account in its data. Run: java net.ralrera.portal.NewsPortal <port> (0 for a free one).
 */
package net.ralrera.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.ralrera.framework.communication.Encryptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsPortal {
    private static final String KEY = "YOURLONGSTRINGABCDEFGABCDEFG1234";

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> posts = new ArrayList<>();
    private final JSONArray comments;
    private final Encryptor encryptor = new Encryptor(KEY, true, true);
    /** The published version code that the update check reads. */
    public volatile int version;
    /** The host that the IP Direct file names: the address this server listens on, unless set. */
    public volatile String ipDirectHost;

    public NewsPortal(int port) throws Exception {
        data = new JSONObject(new String(resource("portal/portal.json"), StandardCharsets.UTF_8));
        JSONArray all = data.getJSONArray("posts");
        for (int i = 0; i < all.length(); i++) {
            posts.add(all.getJSONObject(i));
        }
        // Newest first, as the list pages run.
        posts.sort((a, b) -> Long.compare(b.optLong("ID"), a.optLong("ID")));
        comments = data.getJSONArray("comments");
        version = data.getInt("version");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        NewsPortal portal = new NewsPortal(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("News portal listening on " + portal.base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            // A request in absolute form came to this server as a proxy.
            String account = "Basic " + Base64.getEncoder().encodeToString(
                    data.getString("proxy_account").getBytes(StandardCharsets.UTF_8));
            if (uri.isAbsolute()
                    && !account.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"portal\"");
                send(exchange, 407, new byte[0]);
                return;
            }
            Map<String, String> q = params(uri.getRawQuery());
            q.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            switch (uri.getPath()) {
                case "/api/list": reply(exchange, list(q).toString()); break;
                case "/api/post": reply(exchange, post(q.get("id"))); break;
                case "/api/comments": reply(exchange, comments(q.get("id")).toString()); break;
                case "/api/comments/add": addComment(q); reply(exchange, ""); break;
                case "/api/categories": reply(exchange, data.getJSONArray("categories").toString()); break;
                case "/api/hot_tags": reply(exchange, terms("tags", "tags", true).toString()); break;
                case "/api/column_authors": reply(exchange, terms("authors", "author", false).toString()); break;
                case "/api/image":
                case "/api/image_load": reply(exchange, image(q.get("url"))); break;
                case "/version.txt": send(exchange, 200, String.valueOf(version).getBytes(StandardCharsets.UTF_8)); break;
                case "/ip_direct_v2.txt":
                    String entry = (ipDirectHost != null ? ipDirectHost
                            : server.getAddress().getAddress().getHostAddress()) + "|"
                            + (System.currentTimeMillis() / 1000 + 3600);
                    send(exchange, 200, new Encryptor(KEY, true, false).encrypt(entry).getBytes(StandardCharsets.UTF_8));
                    break;
                default: send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONArray list(Map<String, String> q) throws Exception {
        long highId = q.containsKey("high_id") ? Long.parseLong(q.get("high_id")) : Long.MAX_VALUE;
        String dateBefore = q.getOrDefault("date_before", "");
        String category = q.getOrDefault("category", "");
        String term = q.containsKey("term") ? encryptor.decrypt(q.get("term")).toLowerCase(Locale.ROOT) : null;
        JSONArray page = new JSONArray();
        for (JSONObject post : posts) {
            if (post.getLong("ID") >= highId
                    || (!dateBefore.isEmpty() && post.getString("post_date").compareTo(dateBefore) >= 0)
                    || (!category.isEmpty() && !hasAny(post.getJSONArray("categories"), Arrays.asList(category.split(","))))
                    || (term != null && !(post.getString("post_title") + " " + post.getString("post_content"))
                            .toLowerCase(Locale.ROOT).contains(term))
                    || (q.containsKey("tag") && !hasAny(post.getJSONArray("tags"), List.of(q.get("tag")))
                            && !String.valueOf(post.getLong("author")).equals(q.get("tag")))) {
                continue;
            }
            JSONObject item = new JSONObject().put("ID", post.getString("ID"))
                    .put("post_title", post.getString("post_title")).put("post_date", post.getString("post_date"));
            if ("true".equals(q.get("thumbnail")) && post.has("thumbnail")) {
                item.put("thumbnail", dataUri(post.getString("thumbnail")));
            }
            page.put(new JSONObject().put("Post", item));
            if (page.length() == data.getInt("page_size")) {
                break;
            }
        }
        return page;
    }

    /** One post with the posts that share a tag with it; an empty answer for an unknown id. */
    private String post(String id) throws JSONException {
        for (JSONObject post : posts) {
            if (post.getString("ID").equals(id)) {
                JSONArray related = new JSONArray();
                for (JSONObject other : posts) {
                    if (other != post && hasAny(other.getJSONArray("tags"), strings(post.getJSONArray("tags")))) {
                        related.put(new JSONObject().put("Post", new JSONObject().put("ID", other.getString("ID"))
                                .put("post_title", other.getString("post_title"))
                                .put("post_date", other.getString("post_date"))));
                    }
                }
                return new JSONObject().put("Post", new JSONObject().put("ID", id)
                        .put("post_title", post.getString("post_title"))
                        .put("post_content", post.getString("post_content"))
                        .put("post_date", post.getString("post_date"))
                        .put("post_related", related.toString())).toString();
            }
        }
        return "";
    }

    private synchronized JSONArray comments(String postId) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            if (c.getString("post").equals(postId)) {
                list.put(new JSONObject().put("Comment", new JSONObject().put("comment_ID", String.valueOf(i + 1))
                        .put("comment_post_ID", postId).put("comment_author", c.getString("author"))
                        .put("comment_content", c.getString("content")).put("comment_date", c.getString("date"))));
            }
        }
        return list;
    }

    private synchronized void addComment(Map<String, String> form) throws Exception {
        comments.put(new JSONObject().put("post", form.get("data[Query][id]"))
                .put("author", form.get("data[Comment][author]"))
                .put("content", encryptor.decrypt(form.get("data[Comment][content]")))
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date())));
    }

    /** Tags or authors, each with the count of posts that name it under the given field. */
    private JSONArray terms(String kind, String field, boolean wrapped) throws JSONException {
        JSONArray terms = data.getJSONArray(kind);
        JSONArray out = new JSONArray();
        for (int i = 0; i < terms.length(); i++) {
            JSONObject term = new JSONObject(terms.getJSONObject(i).toString());
            int count = 0;
            for (JSONObject post : posts) {
                Object named = post.get(field);
                if (named instanceof JSONArray ? strings((JSONArray) named).contains(term.getString("term_taxonomy_id"))
                        : String.valueOf(named).equals(term.getString("term_taxonomy_id"))) {
                    count++;
                }
            }
            term.put("count", count);
            out.put(wrapped ? new JSONObject().put("Term", term) : term);
        }
        return out;
    }

    private String image(String encryptedUrl) throws Exception {
        String url = encryptor.decrypt(encryptedUrl);
        String content;
        try {
            content = dataUri(url.substring(url.lastIndexOf('/') + 1));
        } catch (IOException absent) {
            content = "";
        }
        return new JSONObject().put("Image", new JSONObject().put("content", content)).toString();
    }

    private static String dataUri(String file) throws IOException {
        return "data:image/" + (file.endsWith(".png") ? "png" : "jpeg") + ";base64,"
                + Base64.getEncoder().encodeToString(resource("portal/uploads/" + file));
    }

    private static boolean hasAny(JSONArray ids, List<String> wanted) throws JSONException {
        for (String id : strings(ids)) {
            if (wanted.contains(id)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = NewsPortal.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no " + name);
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** An API reply: encrypted, and gzipped when the client takes it. */
    private void reply(HttpExchange exchange, String json) throws Exception {
        byte[] body = encryptor.encrypt(json).getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
