/*
 * Stand-in server: the auth area's paths (see StandInServer). Accounts live in the seed's "auth"
 * section: user name, password, API token with its expiry, the identity the app shows (menu,
 * dashboard, theme, settings) and the DriveAxle document settings.
 *
 *   POST /authentication             {"username","password"}  -> identity with token, or 401
 *   POST /authentication/verify      token; {"hints","settings"} -> identity, or 401 (unknown/expired)
 *   POST /drive_axle/authentication  platform token -> DriveAxle session, or 401
 *   POST /drive_axle/verify          DriveAxle token; {"push_token"} -> DriveAxle session, or 401
 */
package com.tordevio.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AuthRoutes {
    private static final Pattern TOKEN = Pattern.compile("Token token=\"?([^\"\\s]+)\"?");
    private static final String DRIVE_AXLE_PREFIX = "da-";
    private static final long TOKEN_DAYS = 30;

    static void install(final StandInServer server) {
        server.route("POST", "/authentication", r -> signIn(server, r));
        server.route("POST", "/authentication/verify", r -> verify(server, r));
        server.route("POST", "/drive_axle/authentication", r -> {
            JsonObject account = account(server, token(r));
            return account == null ? StandInServer.Response.status(401)
                    : StandInServer.Response.json(driveAxle(account));
        });
        server.route("POST", "/drive_axle/verify", r -> {
            String token = token(r);
            JsonObject account = token != null && token.startsWith(DRIVE_AXLE_PREFIX)
                    ? account(server, token.substring(DRIVE_AXLE_PREFIX.length())) : null;
            if (account == null) {
                return StandInServer.Response.status(401);
            }
            JsonObject body = r.json().getAsJsonObject();
            if (body.has("push_token")) {
                account.add("push-token", body.get("push_token"));
            }
            return StandInServer.Response.json(driveAxle(account));
        });
    }

    /** Checks the password; renews an expired token; answers the identity. */
    private static StandInServer.Response signIn(StandInServer server, StandInServer.Request r) {
        JsonObject body = r.json().getAsJsonObject();
        String username = body.has("username") ? body.get("username").getAsString() : null;
        String password = body.has("password") ? body.get("password").getAsString() : null;
        for (JsonElement e : server.seed("auth").getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("username").getAsString().equalsIgnoreCase(String.valueOf(username))
                    && account.get("password").getAsString().equals(password)) {
                if (isExpired(account)) {
                    account.addProperty("token", UUID.randomUUID().toString());
                    account.addProperty("token-expires", Instant.now().plus(TOKEN_DAYS, ChronoUnit.DAYS).toString());
                }
                return StandInServer.Response.json(identity(account));
            }
        }
        return StandInServer.Response.status(401);
    }

    /** Answers the identity for a known, unexpired token; stores the hints and changed settings. */
    private static StandInServer.Response verify(StandInServer server, StandInServer.Request r) {
        JsonObject account = account(server, token(r));
        if (account == null) {
            return StandInServer.Response.status(401);
        }
        JsonObject body = r.json().getAsJsonObject();
        if (body.has("hints") && body.get("hints").isJsonObject()) {
            account.add("hints", body.get("hints"));
        }
        if (body.has("settings") && body.get("settings").isJsonObject()) {
            JsonObject identity = account.getAsJsonObject("identity");
            if (!identity.has("custom") || !identity.get("custom").isJsonObject()) {
                identity.add("custom", new JsonObject());
            }
            for (Map.Entry<String, JsonElement> setting : body.getAsJsonObject("settings").entrySet()) {
                identity.getAsJsonObject("custom").add(setting.getKey(), setting.getValue());
            }
        }
        return StandInServer.Response.json(identity(account));
    }

    /**
     * The account whose token this is, or null for an unknown or expired token. Other areas'
     * routes use it to find the signed-in driver.
     */
    static JsonObject account(StandInServer server, String token) {
        if (token == null) {
            return null;
        }
        for (JsonElement e : server.seed("auth").getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (token.equals(account.get("token").getAsString()) && !isExpired(account)) {
                return account;
            }
        }
        return null;
    }

    /** The token of the request's "Authorization: Token token=..." header, or null. */
    static String token(StandInServer.Request r) {
        String header = r.header("Authorization");
        Matcher m = header == null ? null : TOKEN.matcher(header);
        return m != null && m.find() ? m.group(1) : null;
    }

    private static boolean isExpired(JsonObject account) {
        return !account.has("token-expires")
                || Instant.parse(account.get("token-expires").getAsString()).isBefore(Instant.now());
    }

    private static JsonObject identity(JsonObject account) {
        JsonObject identity = account.getAsJsonObject("identity").deepCopy();
        identity.add("token", account.get("token"));
        identity.add("username", account.get("username"));
        return identity;
    }

    private static JsonObject driveAxle(JsonObject account) {
        JsonObject session = account.has("drive-axle")
                ? account.getAsJsonObject("drive-axle").deepCopy() : new JsonObject();
        session.addProperty("token", DRIVE_AXLE_PREFIX + account.get("token").getAsString());
        return session;
    }
}
