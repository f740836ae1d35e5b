/*
 * Stand-in server: the scanning area's paths (see StandInServer). Each signed-in driver's sent
 * documents, rescan requests and saved recipients live in the "scanning" seed section under
 * "drivers", keyed by the driver's username (found from the request's token in the "auth" section).
 *   POST   /documents/upload_tokens          upload_token[...] form -> 201 {"uuid"}; page count = transformations
 *   POST   /documents/{uuid}/pages/{n}       the page's JPEG; the document is ready once all pages are in
 *   GET    /documents/{uuid}/pages/{n}       the stored JPEG
 *   GET    /documents[?load_reference=]      {"documents": [...]} the driver's documents that are not hidden
 *   GET    /documents/{uuid}                 one document
 *   DELETE /documents/{uuid}                 hides it
 *   POST   /documents/{uuid}/share           recipient_type (email|account_id), recipient_id: sends it again
 *   DELETE /favorites/{value}                removes a saved recipient
 *   GET    /rescan_requests                  {"rescan_requests": [...]} the open ones
 *   PUT    /rescan_requests/{id}             status=declined, decline_reason_id (one of the request's reasons)
 * A completed upload that names a rescan request marks the request completed.
 */
package com.tordevio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ScanningRoutes {
    private static final Pattern TOKEN = Pattern.compile("Token token=\"?([^\"\\s]+)\"?");
    private static final String DRIVE_AXLE_PREFIX = "da-";
    private static final String DOC = "/documents/([^/]+)";

    static void install(StandInServer server) {
        // page images by "uuid/n"
        Map<String, byte[]> images = new HashMap<>();

        server.route("POST", "/documents/upload_tokens", r -> {
            JsonObject driver = driver(server, r);
            if (driver == null) {
                return StandInServer.Response.status(401);
            }
            Map<String, String> form = r.form();
            String transformation = form.get("upload_token[transformation]");
            String types = form.get("upload_token[document_types]");
            if (transformation == null) {
                return StandInServer.Response.status(422);
            }
            JsonObject doc = new JsonObject();
            doc.addProperty("uuid", UUID.randomUUID().toString());
            JsonArray typeList = new JsonArray();
            for (String type : types == null || types.isEmpty() ? new String[0] : types.split("\\|")) {
                typeList.add(type);
            }
            doc.add("document_types", typeList);
            doc.addProperty("number_of_pages", JsonParser.parseString(transformation).getAsJsonArray().size());
            doc.addProperty("load_number", form.get("upload_token[loadNumber]"));
            doc.addProperty("load_reference", form.get("upload_token[load_reference]"));
            doc.addProperty("rescan_request_id", form.get("upload_token[rescan_request_id]"));
            if ("true".equals(form.get("upload_token[assign_confirmation_number]"))) {
                doc.addProperty("confirmation_number", String.format(Locale.US, "C%06d", array(driver, "documents").size() + 1));
            }
            doc.addProperty("ready", false);
            doc.addProperty("hidden", false);
            doc.add("history", new JsonArray());
            doc.getAsJsonArray("history").add(delivery(driver, form.get("upload_token[email]"), form.get("upload_token[account_id]")));
            doc.add("pages", new JsonArray());
            array(driver, "documents").add(doc);
            JsonObject body = new JsonObject();
            body.addProperty("uuid", doc.get("uuid").getAsString());
            return StandInServer.Response.json(201, body);
        });

        server.route("POST", DOC + "/pages/(\\d+)", r -> {
            JsonObject driver = driver(server, r);
            JsonObject doc = driver == null ? null : document(driver, r.match.group(1));
            if (doc == null) {
                return StandInServer.Response.status(driver == null ? 401 : 404);
            }
            int number = Integer.parseInt(r.match.group(2));
            if (number < 1 || number > doc.get("number_of_pages").getAsInt() || r.body.length == 0) {
                return StandInServer.Response.status(422);
            }
            String uuid = doc.get("uuid").getAsString();
            if (images.put(uuid + "/" + number, r.body) == null) {
                JsonObject page = new JsonObject();
                page.addProperty("page_number", number);
                page.addProperty("image_url", "/documents/" + uuid + "/pages/" + number);
                doc.getAsJsonArray("pages").add(page);
            }
            if (doc.getAsJsonArray("pages").size() == doc.get("number_of_pages").getAsInt() && !doc.get("ready").getAsBoolean()) {
                doc.addProperty("ready", true);
                JsonArray history = doc.getAsJsonArray("history");
                history.get(history.size() - 1).getAsJsonObject().addProperty("last_transmission_status", "delivered");
                JsonObject rescan = find(array(driver, "rescan_requests"), "id", doc.get("rescan_request_id"));
                if (rescan != null) {
                    rescan.addProperty("status", "completed");
                }
            }
            return StandInServer.Response.json(new JsonObject());
        });

        server.route("GET", DOC + "/pages/(\\d+)", r -> {
            JsonObject driver = driver(server, r);
            byte[] image = driver == null || document(driver, r.match.group(1)) == null ? null
                    : images.get(r.match.group(1) + "/" + r.match.group(2));
            return image == null ? StandInServer.Response.status(driver == null ? 401 : 404)
                    : new StandInServer.Response(200, "image/jpeg", image);
        });

        server.route("GET", "/documents", r -> {
            JsonObject driver = driver(server, r);
            if (driver == null) {
                return StandInServer.Response.status(401);
            }
            String load = r.query.get("load_reference");
            JsonArray docs = new JsonArray();
            for (JsonElement e : array(driver, "documents")) {
                JsonObject doc = e.getAsJsonObject();
                if (!doc.get("hidden").getAsBoolean() && (load == null || load.equals(string(doc, "load_reference")))) {
                    docs.add(answer(r, doc));
                }
            }
            JsonObject body = new JsonObject();
            body.add("documents", docs);
            return StandInServer.Response.json(body);
        });

        server.route("GET", DOC, r -> {
            JsonObject driver = driver(server, r);
            JsonObject doc = driver == null ? null : document(driver, r.match.group(1));
            return doc == null ? StandInServer.Response.status(driver == null ? 401 : 404)
                    : StandInServer.Response.json(answer(r, doc));
        });

        server.route("DELETE", DOC, r -> {
            JsonObject driver = driver(server, r);
            JsonObject doc = driver == null ? null : document(driver, r.match.group(1));
            if (doc == null) {
                return StandInServer.Response.status(driver == null ? 401 : 404);
            }
            doc.addProperty("hidden", true);
            return StandInServer.Response.json(new JsonObject());
        });

        server.route("POST", DOC + "/share", r -> {
            JsonObject driver = driver(server, r);
            JsonObject doc = driver == null ? null : document(driver, r.match.group(1));
            if (doc == null) {
                return StandInServer.Response.status(driver == null ? 401 : 404);
            }
            Map<String, String> form = r.form();
            String type = form.get("recipient_type");
            String id = form.get("recipient_id");
            if (id == null || !("email".equals(type) || "account_id".equals(type))) {
                return StandInServer.Response.status(422);
            }
            JsonObject entry = delivery(driver, "email".equals(type) ? id : null, "account_id".equals(type) ? id : null);
            entry.addProperty("last_transmission_status", doc.get("ready").getAsBoolean() ? "delivered" : "pending");
            doc.getAsJsonArray("history").add(entry);
            return StandInServer.Response.json(new JsonObject());
        });

        server.route("DELETE", "/favorites/(.+)", r -> {
            JsonObject driver = driver(server, r);
            if (driver == null) {
                return StandInServer.Response.status(401);
            }
            return array(driver, "favorites").remove(new JsonPrimitive(r.match.group(1)))
                    ? StandInServer.Response.json(new JsonObject()) : StandInServer.Response.status(404);
        });

        server.route("GET", "/rescan_requests", r -> {
            JsonObject driver = driver(server, r);
            if (driver == null) {
                return StandInServer.Response.status(401);
            }
            JsonArray open = new JsonArray();
            for (JsonElement e : array(driver, "rescan_requests")) {
                if ("open".equals(string(e.getAsJsonObject(), "status"))) {
                    open.add(e);
                }
            }
            JsonObject body = new JsonObject();
            body.add("rescan_requests", open);
            return StandInServer.Response.json(body);
        });

        server.route("PUT", "/rescan_requests/([^/]+)", r -> {
            JsonObject driver = driver(server, r);
            JsonObject request = driver == null ? null
                    : find(array(driver, "rescan_requests"), "id", new JsonPrimitive(r.match.group(1)));
            if (request == null) {
                return StandInServer.Response.status(driver == null ? 401 : 404);
            }
            Map<String, String> form = r.form();
            String reason = form.get("decline_reason_id");
            if (!"open".equals(string(request, "status")) || !"declined".equals(form.get("status"))
                    || reason == null || find(request.getAsJsonArray("available_decline_reasons"), "id",
                    new JsonPrimitive(reason)) == null) {
                return StandInServer.Response.status(422);
            }
            request.addProperty("status", "declined");
            request.addProperty("decline_reason_id", reason);
            return StandInServer.Response.json(request);
        });
    }

    /** A document as the app reads it: absolute details and image URLs, the last delivery apart. */
    private static JsonObject answer(StandInServer.Request r, JsonObject doc) {
        String base = "http://" + r.header("Host");
        JsonObject copy = doc.deepCopy();
        copy.addProperty("details_url", base + "/documents/" + doc.get("uuid").getAsString());
        for (JsonElement page : copy.getAsJsonArray("pages")) {
            JsonObject p = page.getAsJsonObject();
            p.addProperty("image_url", base + p.get("image_url").getAsString());
        }
        JsonArray history = copy.getAsJsonArray("history");
        if (history.size() > 0) {
            copy.add("last_sent_to", history.get(history.size() - 1));
        }
        return copy;
    }

    /** One delivery: to the email, to the account (a customer of the seed), or to the driver's default recipient. */
    private static JsonObject delivery(JsonObject driver, String email, String accountId) {
        JsonObject entry = new JsonObject();
        if (email != null) {
            entry.addProperty("email", email);
        } else {
            JsonObject customer = new JsonObject();
            JsonObject account = accountId == null ? null : find(array(driver, "customers"), "id", new JsonPrimitive(accountId));
            customer.addProperty("name", account != null ? string(account, "name")
                    : accountId != null ? "Account " + accountId : string(driver, "default_recipient"));
            entry.add("customer", customer);
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        entry.addProperty("sent_at", iso.format(new Date()));
        entry.addProperty("last_transmission_status", "pending");
        return entry;
    }

    private static JsonObject document(JsonObject driver, String uuid) {
        return find(array(driver, "documents"), "uuid", new JsonPrimitive(uuid));
    }

    private static JsonObject find(JsonArray array, String key, JsonElement value) {
        if (array == null || value == null || value.isJsonNull()) {
            return null;
        }
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value.getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement v = object.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static JsonArray array(JsonObject driver, String key) {
        if (!driver.has(key)) {
            driver.add(key, new JsonArray());
        }
        return driver.getAsJsonArray(key);
    }

    /**
     * The "scanning" data of the driver whose token (platform or DriveAxle, see AuthRoutes) the
     * request carries, or null.
     */
    private static JsonObject driver(StandInServer server, StandInServer.Request r) {
        String authorization = r.header("Authorization");
        Matcher m = TOKEN.matcher(authorization == null ? "" : authorization);
        if (!m.find()) {
            return null;
        }
        String token = m.group(1).startsWith(DRIVE_AXLE_PREFIX) ? m.group(1).substring(DRIVE_AXLE_PREFIX.length()) : m.group(1);
        for (JsonElement e : server.seed("auth").getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (token.equals(string(account, "token"))) {
                JsonObject drivers = server.seed("scanning").getAsJsonObject("drivers");
                String username = account.get("username").getAsString();
                if (!drivers.has(username)) {
                    drivers.add(username, new JsonObject());
                }
                return drivers.getAsJsonObject(username);
            }
        }
        return null;
    }
}
