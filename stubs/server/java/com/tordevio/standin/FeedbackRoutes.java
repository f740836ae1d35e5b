/*
 * Stand-in server: the route feedback paths that the feedback screen's library calls (see StandInServer; served over
 * its HTTPS listener, startFeedback()). Threads live in the "feedback" seed section's "threads" object, by token.
 *   POST /api/2/apps/<app>/feedback/          a new thread: form fields name, email, subject, text (url-encoded, or
 *                                             multipart with the attached files) -> 201, the thread, with its new token
 *   PUT  /api/2/apps/<app>/feedback/<token>/  a message added to that thread -> 201, the thread; 404 when unknown
 *   GET  /api/2/apps/<app>/feedback/<token>/  -> the thread; 404 when unknown (the last slash may be left off)
 * A thread answers as {"status": "success", "token", "feedback": {"id", "name", "email", "created_at",
 * "messages": [{"id", "token", "subject", "text", "clean_text", "name", "app_id", "created_at", "via",
 * "oem", "model", "os_version", "user_string", "attachments": [{"id", "feedback_message_id", "file_name",
 * "url", "created_at", "updated_at"}]}]}}.
 */
package com.tordevio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FeedbackRoutes {
    private static final String PATH = "/api/2/apps/([^/]+)/feedback/";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    static void install(final StandInServer server) {
        server.route("POST", PATH, r -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            JsonObject thread = new JsonObject();
            thread.addProperty("id", threads(server).size() + 1);
            thread.addProperty("created_at", Instant.now().toString());
            thread.add("messages", new JsonArray());
            threads(server).add(token, thread);
            return addMessage(thread, token, r);
        });
        server.route("PUT", PATH + "([^/]+)/?", r -> {
            JsonObject thread = threads(server).getAsJsonObject(r.match.group(2));
            return thread == null ? StandInServer.Response.status(404) : addMessage(thread, r.match.group(2), r);
        });
        server.route("GET", PATH + "([^/]+)/?", r -> {
            JsonObject thread = threads(server).getAsJsonObject(r.match.group(2));
            return thread == null ? StandInServer.Response.status(404) : answer(thread, r.match.group(2), 200);
        });
    }

    private static JsonObject threads(StandInServer server) {
        return server.seed("feedback").getAsJsonObject("threads");
    }

    private static StandInServer.Response addMessage(JsonObject thread, String token, StandInServer.Request r) {
        Map<String, String> fields = new LinkedHashMap<>();
        JsonArray attachments = new JsonArray();
        String type = String.valueOf(r.header("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parts(r.body, type.substring(type.indexOf("boundary=") + 9), fields, attachments);
        } else {
            fields = r.form();
        }
        JsonArray messages = thread.getAsJsonArray("messages");
        JsonObject message = new JsonObject();
        int id = messages.size() + 1;
        message.addProperty("id", id);
        message.addProperty("token", token);
        for (String key : new String[] {"subject", "text", "name", "email", "oem", "model", "os_version", "user_string"}) {
            message.addProperty(key, fields.getOrDefault(key, ""));
        }
        message.addProperty("clean_text", fields.getOrDefault("text", ""));
        message.addProperty("app_id", r.match.group(1));
        message.addProperty("created_at", Instant.now().toString());
        message.addProperty("via", 1);
        for (int i = 0; i < attachments.size(); i++) {
            JsonObject attachment = attachments.get(i).getAsJsonObject();
            attachment.addProperty("id", i + 1);
            attachment.addProperty("feedback_message_id", id);
            attachment.addProperty("url", "");
            attachment.addProperty("created_at", message.get("created_at").getAsString());
            attachment.addProperty("updated_at", message.get("created_at").getAsString());
        }
        message.add("attachments", attachments);
        messages.add(message);
        if (!thread.has("name")) {
            thread.addProperty("name", fields.getOrDefault("name", ""));
            thread.addProperty("email", fields.getOrDefault("email", ""));
        }
        return answer(thread, token, 201);
    }

    private static StandInServer.Response answer(JsonObject thread, String token, int status) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "success");
        body.addProperty("token", token);
        body.add("feedback", thread);
        return StandInServer.Response.json(status, body);
    }

    /** Splits a multipart body: text parts go to the fields, file parts to the attachments (by file name and size). */
    private static void parts(byte[] body, String boundary, Map<String, String> fields, JsonArray attachments) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (!name.find()) {
                continue;
            }
            String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.lastIndexOf("\r\n")));
            if (name.group(2) != null) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("file_name", name.group(2));
                attachment.addProperty("size", value.length());
                attachments.add(attachment);
            } else {
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
