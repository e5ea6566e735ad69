// Stand-in for the back-end's storage: in-memory tables seeded from data.json; not the original server's code.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.*;

public class State {
    /** Rows by table name: the arrays of data.json, plus what the server adds (orders, links, comments, feedback, ...). */
    public final Map<String, List<JsonObject>> tables = new HashMap<>();
    /** Pairs "userId:thingId" by kind: collect0..collect3, newsCollect, newsLike, follow, videoLike, liveLike, enrol. */
    public final Map<String, Set<String>> marks = new HashMap<>();
    /** Last SMS code "sent" per mobile. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** help, regxy, regxytwo, android_version, android_link. */
    public final JsonObject texts;
    public final Path uploadDir;
    public int nextId = 1000;

    public State(JsonObject data, Path uploadDir) {
        this.uploadDir = uploadDir;
        texts = data.getAsJsonObject("texts");
        for (Map.Entry<String, JsonElement> e : data.entrySet())
            if (e.getValue().isJsonArray()) e.getValue().getAsJsonArray().forEach(r -> table(e.getKey()).add(r.getAsJsonObject()));
        data.getAsJsonObject("marks").entrySet().forEach(e -> e.getValue().getAsJsonArray().forEach(k -> marks(e.getKey()).add(k.getAsString())));
    }

    public List<JsonObject> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    public Set<String> marks(String kind) { return marks.computeIfAbsent(kind, k -> new LinkedHashSet<>()); }

    /** First row of the table whose field equals the value (compared as text), or null. */
    public JsonObject find(String table, String key, Object value) {
        for (JsonObject r : table(table)) if (r.has(key) && r.get(key).getAsString().equals(String.valueOf(value))) return r;
        return null;
    }

    public JsonObject user(Object id) { return find("users", "user_id", id); }

    public JsonObject user(String mobile, int role) {
        for (JsonObject u : table("users")) if (u.get("mobile").getAsString().equals(mobile) && u.get("role").getAsInt() == role) return u;
        return null;
    }

    public boolean has(String kind, Object user, Object id) { return marks(kind).contains(user + ":" + id); }

    /** Flips the mark and returns the new state. */
    public boolean toggle(String kind, Object user, Object id) {
        String k = user + ":" + id;
        return marks(kind).remove(k) ? false : marks(kind).add(k);
    }

    public int count(String kind, Object id) {
        int n = 0;
        for (String k : marks(kind)) if (k.endsWith(":" + id)) n++;
        return n;
    }
}
