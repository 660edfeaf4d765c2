package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the fleet backend's database: the in-memory store of {@link BackendServer},
 * loaded from backend/seed.json. Records keep the JSON keys the app's models read.
 */
public final class State {

    /** One stored record (user, device, ship, port log ...), keyed by the app's JSON names. */
    public static final class Rec extends LinkedHashMap<String, Object> {
        public String s(String key) {
            Object v = get(key);
            if (v == null) return "";
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) {
                return String.valueOf(((Double) v).longValue());
            }
            return String.valueOf(v);
        }

        public double d(String key) {
            Object v = get(key);
            if (v instanceof Number) return ((Number) v).doubleValue();
            String t = s(key).trim();
            return t.isEmpty() ? 0 : Double.parseDouble(t);
        }

        Rec with(Object... kv) {
            for (int i = 0; i < kv.length; i += 2) put((String) kv[i], kv[i + 1]);
            return this;
        }
    }

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public final List<Rec> users = new ArrayList<>();
    public final List<Rec> devices = new ArrayList<>();
    public final List<Rec> deviceGroups = new ArrayList<>();
    /** Reported positions: deviceId, time, lat, lng (WGS-84), speed, dir, alt. */
    public final List<Rec> positions = new ArrayList<>();
    public final List<Rec> ports = new ArrayList<>();
    public final List<Rec> ships = new ArrayList<>();
    /** Fleet groups ("跟帮") and their members (groupId, userId, shipNo, groupMemberState). */
    public final List<Rec> groups = new ArrayList<>();
    public final List<Rec> members = new ArrayList<>();
    public final List<Rec> fences = new ArrayList<>();
    public final List<Rec> alarms = new ArrayList<>();
    public final List<Rec> soses = new ArrayList<>();
    public final List<Rec> portLogs = new ArrayList<>();
    /** Crew registry (certNo, crewName, phoneNo) and the crews reported per port log. */
    public final List<Rec> crews = new ArrayList<>();
    public final List<Rec> portCrews = new ArrayList<>();
    public final List<Rec> catches = new ArrayList<>();
    public final List<Rec> lawRecords = new ArrayList<>();
    public final List<Rec> feedback = new ArrayList<>();
    /** Notices (noticeId, type "1" notice / "2" policy / "3" instrument, title, content, sendDate, times (reads),
     *  readBy[], appendix[{name, path}], replies[]). */
    public final List<Rec> notices = new ArrayList<>();
    public final List<Rec> helpItems = new ArrayList<>();
    /** Text messages the backend sent (phoneNo, text, time), e.g. SendPIN codes. */
    public final List<Rec> sms = new ArrayList<>();
    public final Map<String, Map<String, String>> baseData = new LinkedHashMap<>();
    public final Map<String, String> shipTypes = new LinkedHashMap<>();
    public final Map<String, String> sysfiles = new LinkedHashMap<>();
    /** Uploaded files by path under LocationService/, e.g. "upload/imgs/330902198003120011.jpg". */
    public final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Rec> pins = new HashMap<>();
    final Set<String> faceTokens = new HashSet<>();
    private int seq = 1000;

    String nextId(String prefix) {
        return prefix + (++seq);
    }

    /** The last PIN texted to phoneNo by SendPIN, or null: what the user reads on the phone. */
    public synchronized String lastPin(String phoneNo) {
        Rec pin = pins.get(phoneNo);
        return pin == null ? null : pin.s("pin");
    }

    static State load() {
        String text;
        try (InputStream in = State.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IOException("backend/seed.json not on the class path");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        JsonObject seed = gson.fromJson(resolveDates(text), JsonObject.class);
        State st = new State();
        Type recs = TypeToken.getParameterized(List.class, Rec.class).getType();
        Type table = TypeToken.getParameterized(Map.class, String.class, String.class).getType();
        Object[][] lists = {{"users", st.users}, {"deviceGroups", st.deviceGroups}, {"devices", st.devices},
                {"ports", st.ports}, {"ships", st.ships}, {"groups", st.groups}, {"members", st.members},
                {"fences", st.fences}, {"alarms", st.alarms}, {"portLogs", st.portLogs}, {"crews", st.crews},
                {"portCrews", st.portCrews}, {"helpItems", st.helpItems}, {"notices", st.notices}};
        for (Object[] l : lists) {
            if (seed.has((String) l[0])) {
                List<Rec> into = (List<Rec>) l[1];
                into.addAll(gson.fromJson(seed.get((String) l[0]), recs));
            }
        }
        // notice attachments: the file each appendix path names under backend/, served back under LocationService/
        for (Rec n : st.notices) {
            for (Object a : (List<?>) n.getOrDefault("appendix", List.of())) {
                String path = String.valueOf(((Map<?, ?>) a).get("path"));
                try (InputStream in = State.class.getResourceAsStream("/backend/" + path)) {
                    if (in == null) throw new IOException("backend/" + path + " not on the class path");
                    st.files.put(path, in.readAllBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        st.shipTypes.putAll(gson.fromJson(seed.get("shipTypes"), table));
        st.sysfiles.putAll(gson.fromJson(seed.get("sysfiles"), table));
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("baseData").entrySet()) {
            st.baseData.put(t.getKey(), new LinkedHashMap<>(gson.fromJson(t.getValue(), table)));
        }
        LocalDateTime now = LocalDateTime.now();
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("tracks").entrySet()) {
            for (JsonElement e : t.getValue().getAsJsonArray()) {
                JsonArray p = e.getAsJsonArray();
                st.positions.add(new Rec().with("deviceId", t.getKey(),
                        "time", now.minusMinutes(p.get(0).getAsLong()).format(TIME),
                        "lat", p.get(1).getAsDouble(), "lng", p.get(2).getAsDouble(),
                        "speed", p.get(3).getAsDouble(), "dir", p.get(4).getAsDouble(), "alt", p.get(5).getAsDouble()));
            }
        }
        return st;
    }

    /** Replaces {today}, {today-N} and {now-Nm} in the seed text with dates relative to now. */
    private static String resolveDates(String text) {
        Matcher m = Pattern.compile("\\{(today|now)(?:-(\\d+)(m?))?\\}").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            long n = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
            String v = m.group(1).equals("today")
                    ? LocalDate.now().minusDays(n).toString()
                    : LocalDateTime.now().minusMinutes(n).format(TIME);
            m.appendReplacement(out, v);
        }
        m.appendTail(out);
        return out.toString();
    }
}
