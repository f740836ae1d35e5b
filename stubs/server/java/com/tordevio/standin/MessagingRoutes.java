/* Stand-in server: the messaging area's paths (see StandInServer).
 * Each driver (by the token of "Authorization: Token token=...") starts with a copy of the seed's
 * "tree" (forms, contacts, conversations, news, videos, screens) and "messages" (legacy inbox).
 *   POST /messaging/uploads  JSON rows the app changed; stored, answered with {"hashes": {uuid: hash}}
 *   GET  /messaging/tree     the driver's tree, with what was uploaded merged in
 *   GET  /messages?since=N   legacy messages changed after revision N, and the new since_handle
 *   POST /messages/<parent>/replies   form field "message": a reply by the driver
 *   PUT  /messages/<id>      form fields read_at, deleted_at
 */
package com.tordevio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class MessagingRoutes {
    /** Upload keys kept in lists of their own, as the driver sent them. */
    private static final String[] RECORDS = {"motion_agreements", "navigation_agreements", "route_preferences",
            "route_activities", "todo_completions", "video_events"};

    static void install(StandInServer server) {
        server.route("POST", "/messaging/uploads", req -> {
            JsonObject state = driver(server, req);
            if (state == null) {
                return StandInServer.Response.status(401);
            }
            return StandInServer.Response.json(upload(state, req.json().getAsJsonObject()));
        });
        server.route("GET", "/messaging/tree", req -> {
            JsonObject state = driver(server, req);
            return state == null ? StandInServer.Response.status(401) : StandInServer.Response.json(state.get("tree"));
        });
        server.route("GET", "/messages", req -> {
            JsonObject state = driver(server, req);
            if (state == null) {
                return StandInServer.Response.status(401);
            }
            long since = req.query.containsKey("since") ? Long.parseLong(req.query.get("since")) : -1;
            JsonArray changed = new JsonArray();
            for (JsonElement message : state.getAsJsonArray("messages")) {
                if (message.getAsJsonObject().get("_rev").getAsLong() > since) {
                    JsonObject copy = message.getAsJsonObject().deepCopy();
                    copy.remove("_rev");
                    changed.add(copy);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("messages", changed);
            answer.addProperty("since_handle", String.valueOf(state.get("rev").getAsLong()));
            return StandInServer.Response.json(answer);
        });
        server.route("POST", "/messages/([^/]+)/replies", req -> {
            JsonObject state = driver(server, req);
            String body = req.form().get("message");
            if (state == null) {
                return StandInServer.Response.status(401);
            }
            if (body == null) {
                return StandInServer.Response.status(422);
            }
            String parentId = req.match.group(1);
            JsonObject parent = "new".equals(parentId) ? null : find(state.getAsJsonArray("messages"), "id", parentId);
            if (parent == null && !"new".equals(parentId)) {
                return StandInServer.Response.status(404);
            }
            JsonArray messages = state.getAsJsonArray("messages");
            JsonObject reply = new JsonObject();
            reply.addProperty("id", "m-" + (messages.size() + 1));
            reply.addProperty("subject", parent == null ? null : parent.get("subject").getAsString());
            reply.addProperty("parent_id", parent == null ? null : parentId);
            reply.addProperty("sender", state.get("driver").getAsString());
            reply.addProperty("sent_at", now());
            reply.add("response_type", null);
            reply.add("response_id", null);
            reply.addProperty("read_at", now());
            reply.add("deleted_at", null);
            reply.addProperty("body", body);
            touch(state, reply);
            messages.add(reply);
            JsonObject answer = reply.deepCopy();
            answer.remove("_rev");
            return StandInServer.Response.json(answer);
        });
        server.route("PUT", "/messages/([^/]+)", req -> {
            JsonObject state = driver(server, req);
            if (state == null) {
                return StandInServer.Response.status(401);
            }
            JsonObject message = find(state.getAsJsonArray("messages"), "id", req.match.group(1));
            if (message == null) {
                return StandInServer.Response.status(404);
            }
            for (Map.Entry<String, String> field : req.form().entrySet()) {
                if (field.getKey().equals("read_at") || field.getKey().equals("deleted_at")) {
                    message.addProperty(field.getKey(), field.getValue());
                }
            }
            touch(state, message);
            return new StandInServer.Response(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * The state of the driver whose token the request carries, made from the seed on first use;
     * null without a token, or for a token that no account of the "auth" seed holds (when it lists any).
     */
    static JsonObject driver(StandInServer server, StandInServer.Request req) {
        String auth = req.header("Authorization");
        String prefix = "Token token=";
        if (auth == null || !auth.startsWith(prefix) || auth.length() == prefix.length()) {
            return null;
        }
        String token = auth.substring(prefix.length());
        String driver = token;
        JsonElement accounts = server.seed("auth").get("accounts");
        if (accounts != null && accounts.isJsonArray() && accounts.getAsJsonArray().size() > 0) {
            JsonObject account = find(accounts.getAsJsonArray(), "token", token);
            if (account == null) {
                return null;
            }
            driver = account.has("username") ? account.get("username").getAsString() : token;
        }
        JsonObject seed = server.seed("messaging");
        if (!seed.has("drivers")) {
            seed.add("drivers", new JsonObject());
        }
        JsonObject drivers = seed.getAsJsonObject("drivers");
        if (!drivers.has(driver)) {
            JsonObject state = new JsonObject();
            state.addProperty("driver", driver);
            state.addProperty("rev", 0);
            state.add("tree", seed.get("tree").deepCopy());
            state.add("messages", new JsonArray());
            for (JsonElement message : seed.getAsJsonArray("messages")) {
                JsonObject copy = message.getAsJsonObject().deepCopy();
                touch(state, copy);
                state.getAsJsonArray("messages").add(copy);
            }
            for (String key : RECORDS) {
                state.add(key, new JsonArray());
            }
            drivers.add(driver, state);
        }
        return drivers.getAsJsonObject(driver);
    }

    /** Merges the uploaded rows into the driver's state and answers the hash of each stored row. */
    static JsonObject upload(JsonObject state, JsonObject body) throws Exception {
        JsonObject tree = state.getAsJsonObject("tree");
        JsonObject hashes = new JsonObject();
        for (JsonElement row : array(body, "conversations")) {
            JsonObject stored = conversation(tree, row.getAsJsonObject().get("uuid").getAsString());
            merge(stored, row.getAsJsonObject());
            hashes.addProperty(stored.get("uuid").getAsString(), hash(stored));
        }
        for (JsonElement row : array(body, "transactions")) {
            JsonObject tx = row.getAsJsonObject().deepCopy();
            JsonObject conversation = conversation(tree, tx.get("conversation_uuid").getAsString());
            tx.remove("conversation_uuid");
            // The app keeps the reply forms as JSON text and sends them so; the tree holds them as a list.
            if (tx.has("response_form_versions") && tx.get("response_form_versions").isJsonPrimitive()) {
                tx.add("response_form_versions", JsonParser.parseString(tx.get("response_form_versions").getAsString()));
            }
            JsonObject stored = upsert(conversation.getAsJsonArray("transactions"), tx);
            hashes.addProperty(stored.get("uuid").getAsString(), hash(stored));
        }
        for (JsonElement row : array(body, "news_items")) {
            JsonObject item = newsItem(tree, row.getAsJsonObject().get("uuid").getAsString());
            if (item != null) {
                item.add("read_at", row.getAsJsonObject().get("read_at"));
                hashes.addProperty(item.get("uuid").getAsString(), hash(item));
            }
        }
        for (String key : RECORDS) {
            for (JsonElement row : array(body, key)) {
                JsonObject stored = upsert(state.getAsJsonArray(key), row.getAsJsonObject());
                hashes.addProperty(stored.get("uuid").getAsString(), hash(stored));
                if (key.equals("video_events")) {
                    watched(tree, stored);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("hashes", hashes);
        return answer;
    }

    /** A partly watched video counts as at least half watched, a completed one as fully watched. */
    static void watched(JsonObject tree, JsonObject event) {
        for (JsonElement library : array(tree, "video_libraries")) {
            JsonObject video = find(array(library.getAsJsonObject(), "videos"), "uuid", event.get("video_uuid").getAsString());
            if (video != null) {
                float progress = video.has("progress") && !video.get("progress").isJsonNull() ? video.get("progress").getAsFloat() : 0f;
                boolean complete = "complete".equals(event.get("video_event_type").getAsString());
                video.addProperty("progress", complete ? 1f : Math.max(progress, 0.5f));
            }
        }
    }

    static JsonObject conversation(JsonObject tree, String uuid) {
        JsonObject conversation = find(array(tree, "conversations"), "uuid", uuid);
        if (conversation == null) {
            conversation = new JsonObject();
            conversation.addProperty("uuid", uuid);
            conversation.addProperty("active", true);
            conversation.add("transactions", new JsonArray());
            if (!tree.has("conversations")) {
                tree.add("conversations", new JsonArray());
            }
            tree.getAsJsonArray("conversations").add(conversation);
        }
        return conversation;
    }

    static JsonObject newsItem(JsonObject tree, String uuid) {
        JsonObject item = find(array(tree, "news_items"), "uuid", uuid);
        for (JsonElement feed : array(tree, "news_feeds")) {
            if (item == null) {
                item = find(array(feed.getAsJsonObject(), "news_items"), "uuid", uuid);
            }
        }
        return item;
    }

    static JsonObject upsert(JsonArray rows, JsonObject row) {
        JsonObject stored = find(rows, "uuid", row.get("uuid").getAsString());
        if (stored == null) {
            stored = new JsonObject();
            rows.add(stored);
        }
        merge(stored, row);
        return stored;
    }

    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            if (!entry.getKey().equals("hash")) {
                into.add(entry.getKey(), entry.getValue());
            }
        }
    }

    static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    static JsonObject find(JsonArray rows, String key, String value) {
        for (JsonElement row : rows) {
            JsonElement field = row.getAsJsonObject().get(key);
            if (field != null && !field.isJsonNull() && field.getAsString().equals(value)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /** Gives the message the next revision of the driver's inbox. */
    static void touch(JsonObject state, JsonObject message) {
        long rev = state.get("rev").getAsLong() + 1;
        state.addProperty("rev", rev);
        message.addProperty("_rev", rev);
    }

    static String hash(JsonObject row) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(row.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
