/*
 * Stand-in for the app's API server, which can't be had here: it answers /<kind>/<key>[/<account>]
 * from a JSON data file (as stubs/data.json), read on every request; failures with 400 and a text.
 */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ApiServer {
    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String[] path = (exchange.getRequestURI().getPath() + "/").split("/");
            int code = 200;
            String body;
            try (Reader reader = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
                body = answer(JsonParser.parseReader(reader).getAsJsonObject(), path[1], path[2], path.length > 3 ? path[3] : null).toString();
            } catch (IllegalArgumentException e) {
                code = 400;
                body = e.getMessage();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static JsonElement answer(JsonObject data, String kind, String key, String account) {
        JsonObject users = data.getAsJsonObject("users");
        if (kind.equals("user"))
            return find(users, key, "用户不存在");
        if (kind.equals("redpacket"))
            return find(data.getAsJsonObject("redPackets"), key, "红包不存在");
        JsonObject group = find(data.getAsJsonObject("groups"), key, "群信息错误");
        boolean member = group.getAsJsonArray("members").contains(new JsonPrimitive(String.valueOf(account)));
        if (kind.equals("member"))
            return member ? find(users, account, "用户不存在") : new JsonObject();
        if (kind.equals("notspeak"))
            return group.get("notSpeak");
        group.addProperty("mInGroup", member ? 1 : 0);
        return group;
    }

    private static JsonObject find(JsonObject table, String key, String error) {
        JsonElement found = table.get(key);
        if (found == null)
            throw new IllegalArgumentException(error);
        return found.getAsJsonObject();
    }
}
