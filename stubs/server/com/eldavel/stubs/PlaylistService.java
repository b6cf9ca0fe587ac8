/*
 * Stand-in for the app's account and playlist server playlist-service.example (api/register, login,
 * playlist, playlist_item_add, playlist_item_remove, playlist_item_position). Accounts, tokens and
 * playlists are kept in memory.
 */
package com.eldavel.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class PlaylistService {

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<String[]>> playlists = new HashMap<>();
    private int nextItemId = 1;

    /** Answer to POST api/{op} with the form fields; null for an unknown op. */
    synchronized String answer(String op, Map<String, String> form) {
        if ("register".equals(op) || "login".equals(op)) {
            return account("register".equals(op), form.getOrDefault("email", "").trim(), form.getOrDefault("password", ""));
        }
        List<String[]> items = playlists.get(tokens.get(form.get("token")));
        if (items == null) {
            return "{\"error\":\"Invalid token\"}";
        }
        switch (op) {
            case "playlist":
                StringBuilder sb = new StringBuilder("{\"items\":[");
                for (int i = 0; i < items.size(); i++) {
                    String[] item = items.get(i);
                    sb.append(i > 0 ? "," : "").append("{\"id\":").append(item[0])
                            .append(",\"media_id\":").append(Catalogue.str(item[1]))
                            .append(",\"media_provider\":").append(Catalogue.str(item[2]))
                            .append(",\"position\":").append(i + 1).append("}");
                }
                return sb.append("]}").toString();
            case "playlist_item_add":
            case "playlist_item_remove":
                String mediaId = form.get("media[0][id]");
                int index = indexOf(items, mediaId, form.get("media[0][provider]"));
                if (mediaId == null || mediaId.isEmpty()) {
                    return "{\"error\":\"No media given\"}";
                } else if ("playlist_item_add".equals(op)) {
                    if (index >= 0) {
                        return "{\"error\":\"The media is already in the playlist\"}";
                    }
                    items.add(new String[] {String.valueOf(nextItemId++), mediaId, provider(form.get("media[0][provider]"))});
                } else {
                    if (index < 0) {
                        return "{\"error\":\"The media is not in the playlist\"}";
                    }
                    items.remove(index);
                }
                return "{\"result\":1}";
            case "playlist_item_position":
                int from = indexOf(items, form.get("media_id"), form.get("media_provider"));
                if (from < 0) {
                    return "{\"error\":\"The media is not in the playlist\"}";
                }
                int to = (int) Double.parseDouble(form.getOrDefault("position", "1"));
                items.add(Math.max(1, Math.min(to, items.size())) - 1, items.remove(from));
                return "{\"result\":1}";
            default:
                return null;
        }
    }

    private String account(boolean register, String email, String password) {
        List<String> emailErrors = new ArrayList<>();
        List<String> passwordErrors = new ArrayList<>();
        if (email.isEmpty()) {
            emailErrors.add("The email field is required.");
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            emailErrors.add("The email must be a valid email address.");
        } else if (register && passwords.containsKey(email)) {
            emailErrors.add("The email has already been taken.");
        }
        if (password.isEmpty()) {
            passwordErrors.add("The password field is required.");
        } else if (password.length() < 6) {
            passwordErrors.add("The password must be at least 6 characters.");
        }
        if (!emailErrors.isEmpty() || !passwordErrors.isEmpty()) {
            String errors = (emailErrors.isEmpty() ? "" : "\"email\":[" + Catalogue.str(emailErrors.get(0)) + "]")
                    + (emailErrors.isEmpty() || passwordErrors.isEmpty() ? "" : ",")
                    + (passwordErrors.isEmpty() ? "" : "\"password\":[" + Catalogue.str(passwordErrors.get(0)) + "]");
            return "{\"validationErrors\":{" + errors + "}}";
        }
        if (register) {
            passwords.put(email, password);
            playlists.put(email, new ArrayList<>());
        } else if (!password.equals(passwords.get(email))) {
            return "{\"error\":\"Wrong email or password.\"}";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, email);
        return "{\"token\":" + Catalogue.str(token) + "}";
    }

    private static int indexOf(List<String[]> items, String mediaId, String provider) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i)[1].equals(mediaId) && items.get(i)[2].equals(provider(provider))) {
                return i;
            }
        }
        return -1;
    }

    private static String provider(String provider) {
        return provider == null ? "" : provider;
    }
}
