// Stand-in for Microsoft Graph and the Microsoft sign-in service, which can't be reached from here.
// It serves https://graph.microsoft.com/v1.0 (a small working replacement: mailboxes in memory) and
// https://login.microsoftonline.com (a plain stand-in that issues random bearer tokens) on
// 127.0.0.1:443. A JVM finds it with -Djdk.net.hosts.file=stubs/hosts and trusts it with
// -Djavax.net.ssl.trustStore=stubs/graph-stand-in.p12 (password changeit), whose key it serves with.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.activation.DataHandler;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GraphStandIn {
    private static final String[][] FOLDERS = {{"inbox", "Inbox"}, {"drafts", "Drafts"}, {"sentitems", "Sent Items"},
        {"deleteditems", "Deleted Items"}, {"archive", "Archive"}, {"junkemail", "Junk Email"}};
    private static final Pattern READ_FILTER = Pattern.compile("isRead (eq|ne) (true|false)");
    private static final GraphStandIn INSTANCE = new GraphStandIn();
    private static HttpsServer server;

    private final Set<String> tokens = new LinkedHashSet<>();
    private final Map<String, Map<String, Folder>> mailboxes = new HashMap<>();

    private record Folder(String id, String wellKnownName, String displayName, List<JsonObject> messages) {
    }

    private static final class GraphError extends Exception {
        private final int status;
        private final String code;

        GraphError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Graph and sign-in stand-in listening on https://127.0.0.1:443 (Ctrl+C stops it)");
    }

    /**
     * Starts serving, unless it serves already; the mailboxes and tokens outlive a stop.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream stream = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/graph-stand-in.p12"))) {
            keyStore.load(stream, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", INSTANCE::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("/v1.0/")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                    throw new GraphError(401, "InvalidAuthenticationToken", "Access token is empty or not valid.");
                }
                graph(exchange, path.substring(6).replace("microsoft.graph.", "").split("/"), body);
            } else {
                signIn(exchange, path, new String(body, StandardCharsets.UTF_8));
            }
        } catch (GraphError error) {
            JsonObject inner = new JsonObject();
            inner.addProperty("code", error.code);
            inner.addProperty("message", error.getMessage());
            JsonObject json = new JsonObject();
            json.add("error", inner);
            send(exchange, error.status, json);
        } catch (Exception exception) {
            send(exchange, 500, "text/plain", String.valueOf(exception).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void signIn(HttpExchange exchange, String path, String body) throws IOException {
        JsonObject json = new JsonObject();
        if (path.endsWith("/discovery/instance")) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("preferred_network", "login.microsoftonline.com");
            metadata.addProperty("preferred_cache", "login.windows.net");
            JsonArray aliases = new JsonArray();
            aliases.add("login.microsoftonline.com");
            metadata.add("aliases", aliases);
            JsonArray metadataList = new JsonArray();
            metadataList.add(metadata);
            json.addProperty("tenant_discovery_endpoint", "https://login.microsoftonline.com/common/v2.0/.well-known/openid-configuration");
            json.addProperty("api-version", "1.1");
            json.add("metadata", metadataList);
            send(exchange, 200, json);
            return;
        }
        Map<String, String> form = decodePairs(body);
        // Any non-blank client id and secret get a token here, and the tenant in the path is never
        // checked, unlike the Microsoft sign-in service, which checks the credentials against a
        // registered application.
        if (!path.endsWith("/oauth2/v2.0/token") || !"client_credentials".equals(form.get("grant_type"))
                || form.getOrDefault("client_id", "").isBlank() || form.getOrDefault("client_secret", "").isBlank()) {
            json.addProperty("error", "invalid_client");
            json.addProperty("error_description", "The client credentials grant needs a client id and a client secret.");
            send(exchange, 400, json);
            return;
        }
        // The token is a random UUID rather than a signed JWT, and it stays valid for as long as
        // this process runs despite expires_in, whereas the sign-in service's tokens are refused
        // once they expire.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        json.addProperty("token_type", "Bearer");
        json.addProperty("expires_in", 3599);
        json.addProperty("ext_expires_in", 3599);
        json.addProperty("access_token", token);
        send(exchange, 200, json);
    }

    private void graph(HttpExchange exchange, String[] segments, byte[] body) throws Exception {
        if (segments.length < 3 || !segments[0].equals("users")) {
            throw new GraphError(400, "BadRequest", "Unsupported request.");
        }
        // Any user name gets a mailbox with the six folders of FOLDERS on first use, unlike
        // Microsoft Graph, which answers a user it does not know with an error.
        String user = segments[1].toLowerCase();
        Map<String, Folder> mailbox = mailbox(user);
        List<String> rest = Arrays.asList(segments).subList(2, segments.length);
        String method = exchange.getRequestMethod();
        JsonObject request = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (rest.equals(List.of("sendMail")) && method.equals("POST")) {
            sendMail(user, request);
            send(exchange, 202, null, new byte[0]);
        } else if (rest.equals(List.of("mailFolders"))) {
            JsonArray folders = new JsonArray();
            for (Folder folder : mailbox.values()) {
                JsonObject json = new JsonObject();
                json.addProperty("id", folder.id());
                json.addProperty("displayName", folder.displayName());
                json.addProperty("totalItemCount", folder.messages().size());
                folders.add(json);
            }
            send(exchange, 200, collection(folders));
        } else if (rest.size() == 3 && rest.get(0).equals("mailFolders") && rest.get(2).equals("messages")) {
            send(exchange, 200, collection(listMessages(folder(mailbox, rest.get(1)), decodePairs(exchange.getRequestURI().getRawQuery()))));
        } else if (rest.size() >= 4 && rest.get(0).equals("mailFolders") && rest.get(2).equals("messages")) {
            message(exchange, mailbox, List.of(folder(mailbox, rest.get(1))), rest.subList(3, rest.size()), request);
        } else if (rest.size() >= 2 && rest.get(0).equals("messages")) {
            message(exchange, mailbox, mailbox.values(), rest.subList(1, rest.size()), request);
        } else {
            throw new GraphError(400, "BadRequest", "Unsupported request.");
        }
    }

    private void message(HttpExchange exchange, Map<String, Folder> mailbox, Iterable<Folder> folders, List<String> rest, JsonObject request) throws Exception {
        Folder source = null;
        JsonObject message = null;
        for (Folder folder : folders) {
            for (JsonObject candidate : folder.messages()) {
                if (candidate.get("id").getAsString().equals(rest.get(0))) {
                    source = folder;
                    message = candidate;
                }
            }
        }
        if (message == null) {
            throw new GraphError(404, "ErrorItemNotFound", "The specified object was not found in the store.");
        }
        String method = exchange.getRequestMethod();
        String action = rest.size() > 1 ? rest.get(1) : "";
        if (action.isEmpty() && method.equals("GET")) {
            send(exchange, 200, withoutAttachments(message));
        } else if (action.isEmpty() && method.equals("PATCH")) {
            // Every field of the request except id overwrites the stored message, read-only ones
            // included, whereas Graph changes only a message's writable properties.
            for (Map.Entry<String, JsonElement> field : request.entrySet()) {
                if (!field.getKey().equals("id")) {
                    message.add(field.getKey(), field.getValue());
                }
            }
            send(exchange, 200, withoutAttachments(message));
        } else if (action.isEmpty() && method.equals("DELETE")) {
            source.messages().remove(message);
            send(exchange, 204, null, new byte[0]);
        } else if ((action.equals("copy") || action.equals("move")) && method.equals("POST")) {
            Folder destination = folder(mailbox, request.has("destinationId") ? request.get("destinationId").getAsString() : "");
            if (action.equals("move")) {
                source.messages().remove(message);
            }
            send(exchange, 201, withoutAttachments(file(destination, message.deepCopy(), message.get("isRead").getAsBoolean())));
        } else if (action.equals("attachments") && method.equals("GET")) {
            JsonArray attachments = message.getAsJsonArray("attachments");
            if (rest.size() == 2) {
                send(exchange, 200, collection(attachments));
                return;
            }
            for (JsonElement attachment : attachments) {
                if (attachment.getAsJsonObject().get("id").getAsString().equals(rest.get(2))) {
                    send(exchange, 200, attachment.getAsJsonObject());
                    return;
                }
            }
            throw new GraphError(404, "ErrorItemNotFound", "The attachment was not found.");
        } else if (action.equals("$value") && method.equals("GET")) {
            send(exchange, 200, "text/plain", mime(message));
        } else {
            throw new GraphError(400, "BadRequest", "Unsupported request.");
        }
    }

    private Map<String, Folder> mailbox(String user) {
        return mailboxes.computeIfAbsent(user, name -> {
            Map<String, Folder> folders = new LinkedHashMap<>();
            for (String[] folder : FOLDERS) {
                String id = UUID.randomUUID().toString();
                folders.put(id, new Folder(id, folder[0], folder[1], new ArrayList<>()));
            }
            return folders;
        });
    }

    /**
     * A folder named by its id or, in any letter case, by its well-known name.
     */
    private static Folder folder(Map<String, Folder> mailbox, String idOrName) throws GraphError {
        for (Folder folder : mailbox.values()) {
            if (folder.id().equals(idOrName) || folder.wellKnownName().equalsIgnoreCase(idOrName)) {
                return folder;
            }
        }
        throw new GraphError(404, "ErrorItemNotFound", "The specified folder could not be found in the store.");
    }

    /**
     * The name=value pairs of a query string or form body, decoded.
     */
    private static Map<String, String> decodePairs(String raw) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            pairs.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return pairs;
    }

    private static JsonArray listMessages(Folder folder, Map<String, String> query) throws GraphError {
        Boolean wantedRead = null;
        if (query.containsKey("$filter")) {
            Matcher filter = READ_FILTER.matcher(query.get("$filter").trim());
            if (!filter.matches()) {
                // Only isRead eq/ne true/false is understood, so any other $filter gets this 400,
                // although Graph accepts many more filter expressions on messages.
                throw new GraphError(400, "ErrorInvalidUrlQueryFilter", "The query filter is not supported.");
            }
            wantedRead = filter.group(1).equals("eq") == Boolean.parseBoolean(filter.group(2));
        }
        // Without $top every matching message comes back in one response with no @odata.nextLink,
        // whereas Graph pages message lists, ten per page by default; other query options such as
        // $select and $orderby are ignored here.
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : Integer.MAX_VALUE;
        JsonArray messages = new JsonArray();
        for (JsonObject message : folder.messages()) {
            if (messages.size() < top && (wantedRead == null || message.get("isRead").getAsBoolean() == wantedRead)) {
                messages.add(withoutAttachments(message));
            }
        }
        return messages;
    }

    /**
     * Delivers a copy to the Inbox of each recipient and, with saveToSentItems, one to the sender's Sent Items.
     */
    private void sendMail(String user, JsonObject request) throws GraphError {
        JsonObject message = request.getAsJsonObject("message");
        if (message == null) {
            throw new GraphError(400, "ErrorInvalidRequest", "The message is missing.");
        }
        if (!message.has("from")) {
            JsonObject address = new JsonObject();
            address.addProperty("address", user);
            JsonObject from = new JsonObject();
            from.add("emailAddress", address);
            message.add("from", from);
        }
        message.add("sender", message.get("from"));
        message.addProperty("internetMessageId", "<" + UUID.randomUUID() + "@graph-stand-in>");
        message.addProperty("sentDateTime", Instant.now().toString());
        message.addProperty("receivedDateTime", Instant.now().toString());
        if (!message.has("body")) {
            JsonObject empty = new JsonObject();
            empty.addProperty("contentType", "text");
            empty.addProperty("content", "");
            message.add("body", empty);
        }
        JsonObject body = message.getAsJsonObject("body");
        String text = body.has("content") ? body.get("content").getAsString() : "";
        if (body.has("contentType") && body.get("contentType").getAsString().equalsIgnoreCase("html")) {
            text = text.replaceAll("<[^>]*>", " ");
        }
        text = text.replaceAll("\\s+", " ").trim();
        message.addProperty("bodyPreview", text.substring(0, Math.min(255, text.length())));
        JsonArray attachments = message.has("attachments") ? message.getAsJsonArray("attachments") : new JsonArray();
        for (JsonElement element : attachments) {
            JsonObject attachment = element.getAsJsonObject();
            attachment.addProperty("id", UUID.randomUUID().toString());
            attachment.addProperty("size", attachment.has("contentBytes")
                ? Base64.getDecoder().decode(attachment.get("contentBytes").getAsString()).length
                : attachment.toString().getBytes(StandardCharsets.UTF_8).length);
        }
        message.add("attachments", attachments);
        message.addProperty("hasAttachments", attachments.size() > 0);

        Set<String> recipients = new LinkedHashSet<>();
        for (String field : List.of("toRecipients", "ccRecipients", "bccRecipients")) {
            recipients.addAll(addresses(message, field));
        }
        for (String recipient : recipients) {
            JsonObject copy = message.deepCopy();
            copy.remove("bccRecipients");
            file(folder(mailbox(recipient.toLowerCase()), "inbox"), copy, false);
        }
        // Sent Items gets a copy only when saveToSentItems is given as true, while Graph saves to
        // Sent Items when the parameter is left out.
        if (request.has("saveToSentItems") && request.get("saveToSentItems").getAsBoolean()) {
            file(folder(mailbox(user), "sentitems"), message.deepCopy(), true);
        }
    }

    private static JsonObject file(Folder folder, JsonObject message, boolean read) {
        message.addProperty("id", UUID.randomUUID().toString());
        message.addProperty("parentFolderId", folder.id());
        message.addProperty("isRead", read);
        folder.messages().add(0, message);
        return message;
    }

    private static List<String> addresses(JsonObject message, String field) {
        List<String> addresses = new ArrayList<>();
        if (message.has(field) && message.get(field).isJsonArray()) {
            for (JsonElement recipient : message.getAsJsonArray(field)) {
                addresses.add(recipient.getAsJsonObject().getAsJsonObject("emailAddress").get("address").getAsString());
            }
        }
        return addresses;
    }

    private static InternetAddress[] internetAddresses(JsonObject message, String field) throws AddressException {
        return InternetAddress.parse(String.join(",", addresses(message, field)));
    }

    private static String string(JsonObject json, String field) {
        return json.has(field) && !json.get(field).isJsonNull() ? json.get(field).getAsString() : "";
    }

    /**
     * The message as MIME text: headers, the body and its file attachments.
     */
    private static byte[] mime(JsonObject message) throws Exception {
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties())) {
            @Override
            protected void updateMessageID() throws jakarta.mail.MessagingException {
                setHeader("Message-ID", string(message, "internetMessageId"));
            }
        };
        mime.setFrom(new InternetAddress(message.getAsJsonObject("from").getAsJsonObject("emailAddress").get("address").getAsString()));
        mime.setRecipients(RecipientType.TO, internetAddresses(message, "toRecipients"));
        mime.setRecipients(RecipientType.CC, internetAddresses(message, "ccRecipients"));
        mime.setRecipients(RecipientType.BCC, internetAddresses(message, "bccRecipients"));
        InternetAddress[] replyTo = internetAddresses(message, "replyTo");
        if (replyTo.length > 0) {
            mime.setReplyTo(replyTo);
        }
        mime.setSubject(string(message, "subject"), "UTF-8");
        mime.setSentDate(Date.from(Instant.parse(string(message, "sentDateTime"))));
        JsonObject body = message.getAsJsonObject("body");
        String subtype = string(body, "contentType").equalsIgnoreCase("html") ? "html" : "plain";
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(string(body, "content"), "UTF-8", subtype);
        multipart.addBodyPart(text);
        for (JsonElement element : message.getAsJsonArray("attachments")) {
            JsonObject attachment = element.getAsJsonObject();
            if (attachment.has("contentBytes")) {
                MimeBodyPart part = new MimeBodyPart();
                byte[] content = Base64.getDecoder().decode(attachment.get("contentBytes").getAsString());
                String contentType = string(attachment, "contentType");
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, contentType.isEmpty() ? "application/octet-stream" : contentType)));
                part.setFileName(string(attachment, "name"));
                multipart.addBodyPart(part);
            }
        }
        if (multipart.getCount() == 1) {
            mime.setText(string(body, "content"), "UTF-8", subtype);
        } else {
            mime.setContent(multipart);
        }
        mime.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mime.writeTo(out);
        return out.toByteArray();
    }

    private static JsonObject withoutAttachments(JsonObject message) {
        JsonObject copy = message.deepCopy();
        copy.remove("attachments");
        return copy;
    }

    private static JsonObject collection(JsonArray values) {
        JsonObject json = new JsonObject();
        json.add("value", values);
        return json;
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
