// Stand-in for the app's directory backend: users, codes, sessions, contacts, reports and packages, kept in memory.
package net.dalrolix.world.numberbook.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

final class Directory {
    private static final long CODE_LIFE_MS = 10 * 60_000L, RESEND_WINDOW_MS = 60 * 60_000L;
    private static final int MAX_WRONG = 3, MAX_RESENDS = 3;
    private static final List<String> BAD_WORDS = Arrays.asList("badword", "swearword");
    private static final List<String> PROFILE = Arrays.asList("fullName", "jobTitle", "gender", "company", "email", "address");
    private static final Set<String> PAID = new HashSet<>(Arrays.asList("2", "3", "4"));
    private static final Set<String> SESSION = new HashSet<>(Arrays.asList("newcontact", "manualsearch3",
            "contactsearch3", "searchbyname", "upgradeuser", "verifycode", "resendcode", "updatephoto2",
            "verifyupdatedcode", "resendupdatedcode", "updateprofile", "addrequest", "newupgradeuser", "renewuserpack"));

    private static final class Code {
        final String value;
        final long sentAt = System.currentTimeMillis();
        boolean used;
        int wrong;

        Code(String value) { this.value = value; }
    }

    private static final class Special { String name, job, email, gender, phone; }

    /** A number waiting for its code: a whole special profile (upgrade) or a new number (update). */
    private static final class Pending {
        final Special profile;
        final String phone;
        Code code;
        int resends;

        Pending(Special profile, String phone, Code code) { this.profile = profile; this.phone = phone; this.code = code; }
    }

    private static final class User {
        final String id;
        String phone, socialId, token, pack = "1", photo, specialPhotos;
        String fullName, address, gender, email, jobTitle, company;
        boolean verified, cancelled;
        Code loginCode;
        final List<Long> loginResends = new ArrayList<>();
        Special special;
        Pending upgrade, update;
        final List<String[]> contacts = new ArrayList<>();      // {name, digits}
        final Map<String, String> reports = new HashMap<>();    // last 8 digits -> reported name

        User(String id) { this.id = id; }
    }

    private final Random random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> nameIds = new HashMap<>();       // last 8 digits + "\n" + name -> nameId
    private final Map<String, String[]> nameEntries = new HashMap<>(); // nameId -> {last 8 digits, name}
    private final List<String[]> outbox = new ArrayList<>();           // SMS sent: {digits, code}
    private final Map<String, String> pannedWords = new HashMap<>();   // last 8 digits -> word last reported for removal
    private int nextId = 1001;

    /** Answers one request; null for an endpoint it does not know. */
    synchronized JSONObject handle(String endpoint, JSONObject q) throws JSONException {
        User me = null;
        if (SESSION.contains(endpoint) || q.has("token")) {
            me = sessions.get(q.optString("token"));
            if (me == null) return reply("4000", "No session");
        }
        switch (endpoint) {
            case "loguserphone": return logUserPhone(q);
            case "verifyphonelogin": return resendLoginCode(q);
            case "verifyphonecode": return verifyPhoneCode(q);
            case "validateprofiledata": return validateProfile(q);
            case "socialregister": return socialRegister(q);
            case "newcontact": return newContact(me, q);
            case "contactsearch3": return searchNumber(me, q, false);
            case "manualsearch3": return searchNumber(me, q, true);
            case "searchbyname": return searchName(q);
            case "addrequest": return addRequest(me, q);
            case "upgradeuser": return upgradeUser(who(q, me), q);
            case "verifycode": return verify(who(q, me), q, false);
            case "resendcode": return resend(who(q, me), false);
            case "updateprofile": return updateProfile(who(q, me), q);
            case "verifyupdatedcode": return verify(who(q, me), q, true);
            case "resendupdatedcode": return resend(who(q, me), true);
            case "updatephoto2": return updatePhoto(who(q, me), q);
            case "newupgradeuser": return newUpgrade(who(q, me), q);
            case "renewuserpack": return setPack(who(q, me), "C".equals(q.optString("renew")));
            case "canceluserpack": return setPack(who(q, me), true);
            default: return null;
        }
    }

    /** The latest code the "SMS" sent to a number, matched on its last 8 digits; null if none. */
    synchronized String smsCodeFor(String phone) {
        String key = last8(digits(phone));
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (last8(outbox.get(i)[0]).equals(key)) return outbox.get(i)[1];
        }
        return null;
    }

    /** The word a report last asked to remove from a number's names (last 8 digits match); null if none. */
    synchronized String pannedWordFor(String phone) { return pannedWords.get(last8(digits(phone))); }

    private JSONObject logUserPhone(JSONObject q) throws JSONException {
        String no = q.optString("phoneNo");
        if (!no.matches("\\d{7,12}")) return reply("4001", "Invalid phone number");
        String phone = digits(q.optString("countryKey")) + no.replaceFirst("^0+", "");
        User u = null;
        for (User x : users.values()) if (phone.equals(x.phone)) u = x;
        if (u == null) {
            u = newUser();
            u.phone = phone;
        }
        u.loginCode = sms(phone);
        return reply("200", new JSONObject().put("userId", u.id));
    }

    private JSONObject resendLoginCode(JSONObject q) throws JSONException {
        User u = users.get(q.optString("userId"));
        if (u == null) return res("4000", new JSONObject().put("Msg", "User not found"));
        long now = System.currentTimeMillis();
        u.loginResends.removeIf(t -> now - t >= RESEND_WINDOW_MS);
        if (u.loginResends.size() >= MAX_RESENDS) {
            String next = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(u.loginResends.get(0) + RESEND_WINDOW_MS));
            return res("4002", new JSONObject().put("Msg", "User get all trying times").put("Next trial", next));
        }
        Code c = sms(u.phone);
        if (c == null) return res("4001", new JSONObject().put("Msg", "Send SMS Fail"));
        u.loginCode = c;
        u.loginResends.add(now);
        return res("200", new JSONObject().put("Msg", "Code sent"));
    }

    private JSONObject verifyPhoneCode(JSONObject q) throws JSONException {
        User u = users.get(q.optString("userId"));
        if (u == null) return res("4000", new JSONObject());
        String code = check(u.loginCode, q.optString("code"));
        if (!code.equals("200")) return res(code, new JSONObject());
        u.verified = true;
        if (u.fullName == null) return res("201", new JSONObject().put("new", "true"));
        return res("200", new JSONObject().put("fullName", u.fullName).put("address", nul(u.address))
                .put("gender", nul(u.gender)).put("email", nul(u.email)).put("jobTitle", nul(u.jobTitle))
                .put("company", nul(u.company)));
    }

    private JSONObject validateProfile(JSONObject q) throws JSONException {
        User u = users.get(q.optString("userId"));
        if (u == null || !u.verified) return res("4000", new JSONObject());
        if (q.optString("fullName").trim().isEmpty()) return res("4001", new JSONObject());
        for (String f : PROFILE) {
            String v = q.optString(f).toLowerCase(Locale.ROOT);
            for (String w : BAD_WORDS) if (v.contains(w)) return res("4004", new JSONObject());
        }
        u.fullName = q.optString("fullName").trim();
        u.jobTitle = opt(q, "jobTitle");
        u.gender = opt(q, "gender");
        u.company = opt(q, "company");
        u.email = opt(q, "email");
        u.address = opt(q, "address");
        return res("200", session(u));
    }

    private JSONObject socialRegister(JSONObject q) throws JSONException {
        String socialId = q.optString("socialId"), email = q.optString("email").trim();
        if (socialId.isEmpty() || email.isEmpty()) return reply("4001", "Account id and email are required");
        User u = null;
        for (User x : users.values()) {
            if (socialId.equals(x.socialId) || email.equalsIgnoreCase(x.email)) { u = x; break; }
        }
        if (u == null) {
            u = newUser();
            u.fullName = opt(q, "fullName");
            u.email = email;
        }
        u.socialId = socialId;
        u.verified = true;
        return reply("200", session(u).put("userId", u.id));
    }

    private JSONObject newContact(User me, JSONObject q) throws JSONException {
        JSONArray list = q.optJSONArray("contacts");
        if (list == null) return reply("4001", "No contacts");
        me.contacts.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            if (c == null) continue;
            String name = c.optString("name").trim(), number = digits(c.optString("phoneNo"));
            if (!name.isEmpty() && !number.isEmpty()) me.contacts.add(new String[]{name, number});
        }
        return reply("200", me.contacts.size() + " contacts saved");
    }

    private JSONObject searchNumber(User me, JSONObject q, boolean manual) throws JSONException {
        String number = digits(q.optString("phoneNo")), key = last8(number);
        String check = PAID.contains(me.pack) ? "T" : me.cancelled ? "C" : "F";
        for (User s : users.values()) {
            if (s.special == null || !PAID.contains(s.pack) || key.isEmpty() || !last8(s.special.phone).equals(key)) continue;
            return reply("200", new JSONObject().put("packType", s.pack).put("contName", new JSONArray().put(s.special.name))
                    .put("fullPhone", number).put("userId", s.id).put("check", check).put("photoStr", photos(s, manual))
                    .put("advEmail", s.special.email).put("jobTitle", s.special.job).put("advGender", s.special.gender)
                    .put("address", nul(s.address)).put("company", nul(s.company)));
        }
        Map<String, Integer> counts = new HashMap<>();
        for (User u : users.values()) {
            if (u == me) continue;
            Set<String> names = new TreeSet<>();
            if (u.reports.containsKey(key)) names.add(u.reports.get(key));
            else for (String[] c : u.contacts) if (last8(c[1]).equals(key)) names.add(c[0]);
            for (String n : names) counts.merge(n, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(counts.entrySet());
        rows.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
        JSONArray result = new JSONArray();
        for (User u : users.values()) {  // the number's own registered name leads, marked with count "99999"
            if (u.fullName == null || u.phone == null || key.isEmpty() || !last8(u.phone).equals(key)) continue;
            result.put(new JSONObject().put("name", u.fullName).put("count", "99999").put("nameId", nameId(key, u.fullName)).put("check", check));
            break;
        }
        for (Map.Entry<String, Integer> r : rows) {
            result.put(new JSONObject().put("name", r.getKey()).put("count", String.valueOf(r.getValue()))
                    .put("nameId", nameId(key, r.getKey())).put("check", check));
        }
        return reply("200", new JSONObject().put("contResult", result).put("fullPhone", number));
    }

    private JSONObject searchName(JSONObject q) throws JSONException {
        String text = q.optString("name").trim().toLowerCase(Locale.ROOT);
        Map<String, Map<String, Integer>> names = new LinkedHashMap<>(); // last 8 digits -> name -> count
        Map<String, String> full = new HashMap<>();                      // last 8 digits -> longest number
        for (User u : users.values()) {
            for (String[] c : u.contacts) {
                if (text.isEmpty() || !c[0].toLowerCase(Locale.ROOT).contains(text)) continue;
                String key = last8(c[1]);
                names.computeIfAbsent(key, k -> new HashMap<>()).merge(c[0], 1, Integer::sum);
                full.merge(key, c[1], (a, b) -> b.length() > a.length() ? b : a);
            }
        }
        if (names.isEmpty()) return reply("4001", "No data");
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Map<String, Integer>> e : names.entrySet()) {
            String best = null;
            for (Map.Entry<String, Integer> n : e.getValue().entrySet()) {
                if (best == null || n.getValue() > e.getValue().get(best)) best = n.getKey();
            }
            result.put(new JSONObject().put("contName", best).put("phoneNo", full.get(e.getKey())));
        }
        return reply("200", result);
    }

    private JSONObject addRequest(User me, JSONObject q) throws JSONException {
        String[] entry = nameEntries.get(q.optString("nameId"));
        String name = q.optString("contName").trim();
        if (entry == null || name.isEmpty()) return reply("4001", "Unknown name entry");
        me.reports.put(entry[0], name);
        pannedWords.put(entry[0], q.optString("pannWord"));
        return reply("200", "Name recorded");
    }

    private JSONObject upgradeUser(User u, JSONObject q) throws JSONException {
        if (u == null) return reply("4000", "User not found");
        if (!PAID.contains(u.pack)) return reply("4002", "Subscribe to a package first");
        Special p = special(q);
        if (p == null) return reply("4001", "Name, job title and a valid number are required");
        u.upgrade = new Pending(p, p.phone, sms(p.phone));
        return reply("200", "Code sent");
    }

    private JSONObject updateProfile(User u, JSONObject q) throws JSONException {
        if (u == null) return reply("4000", "User not found");
        if (u.special == null) return reply("4002", "Not a special user");
        Special p = special(q);
        if (p == null) return reply("4001", "Name, job title and a valid number are required");
        String phone = p.phone;
        p.phone = u.special.phone;
        u.special = p;
        if (!last8(phone).equals(last8(p.phone))) u.update = new Pending(null, phone, sms(phone));
        return reply("200", "Profile updated");
    }

    private JSONObject verify(User u, JSONObject q, boolean update) throws JSONException {
        if (u == null) return reply("4000", "User not found");
        Pending p = update ? u.update : u.upgrade;
        String code = check(p == null ? null : p.code, q.optString("code"));
        if (!code.equals("200")) {
            return reply(code, code.equals("4003") ? "Wrong code" : code.equals("4001") ? "Too many wrong tries, ask for a new code" : "The code has expired or was used");
        }
        if (update) { u.special.phone = p.phone; u.update = null; }
        else { u.special = p.profile; u.upgrade = null; }
        return reply("200", "Verified");
    }

    private JSONObject resend(User u, boolean update) throws JSONException {
        Pending p = u == null ? null : update ? u.update : u.upgrade;
        if (p == null) return reply("4001", "Nothing to verify");
        if (p.resends >= MAX_RESENDS) return reply("4000", "All resends used");
        p.resends++;
        p.code = sms(p.phone);
        return reply("200", "Code sent");
    }

    private JSONObject updatePhoto(User u, JSONObject q) throws JSONException {
        if (u == null) return reply("4000", "User not found");
        String s = q.optString("photoStr");
        if (s.matches("\\d+")) u.photo = s;
        else u.specialPhotos = s.isEmpty() ? null : s;
        return reply("200", "Photos saved");
    }

    private JSONObject newUpgrade(User u, JSONObject q) throws JSONException {
        if (u == null) return reply("4000", "User not found");
        String pack = q.optString("packType");
        if (!PAID.contains(pack)) return reply("4001", "Unknown package");
        if (PAID.contains(u.pack)) return reply("4002", "A package is already active");
        u.pack = pack;
        return reply("200", "Package updated");
    }

    private JSONObject setPack(User u, boolean cancel) throws JSONException {
        if (u == null) return reply("4000", "User not found");
        if (cancel) { u.pack = "1"; u.cancelled = true; }
        return reply("200", cancel ? "Package cancelled" : "Package renewed");
    }

    private User newUser() {
        User u = new User(String.valueOf(nextId++));
        users.put(u.id, u);
        return u;
    }

    /** The user named by userId, or the session's user when no userId is sent. */
    private User who(JSONObject q, User me) {
        String id = q.optString("userId");
        return id.isEmpty() ? me : users.get(id);
    }

    private JSONObject session(User u) throws JSONException {
        if (u.token != null) sessions.remove(u.token);
        u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(u.token, u);
        return new JSONObject().put("token", u.token).put("pckgType", u.pack).put("photoStr", u.photo == null ? "null" : u.photo);
    }

    /** Sends a fresh code by "SMS"; null when the number has fewer than 7 digits. */
    private Code sms(String number) {
        String d = digits(number);
        if (d.length() < 7) return null;
        Code c = new Code(String.format(Locale.US, "%04d", random.nextInt(10000)));
        outbox.add(new String[]{d, c.value});
        return c;
    }

    private static String check(Code c, String given) {
        if (c == null || c.used || System.currentTimeMillis() - c.sentAt > CODE_LIFE_MS) return "4004";
        if (c.wrong >= MAX_WRONG) return "4001";
        if (!c.value.equals(given)) { c.wrong++; return "4003"; }
        c.used = true;
        return "200";
    }

    private static Special special(JSONObject q) {
        Special p = new Special();
        p.name = q.optString("contName").trim();
        p.job = q.optString("jobTitle").trim();
        p.email = q.optString("advEmail").trim();
        p.gender = q.optString("advGender");
        p.phone = digits(q.optString("phoneNo"));
        return p.name.isEmpty() || p.job.isEmpty() || !p.phone.matches("\\d{7,15}") ? null : p;
    }

    /** Call search gets the first photo name (its screens parse one number); number search gets all ("a-b-"). */
    private static String photos(User s, boolean all) {
        String p = s.specialPhotos;
        if (p == null) return "null";
        int dash = p.indexOf('-');
        return all ? p : dash > 0 ? p.substring(0, dash) : "null";
    }

    private String nameId(String key, String name) {
        return nameIds.computeIfAbsent(key + "\n" + name, k -> {
            String id = String.valueOf(nameIds.size() + 1);
            nameEntries.put(id, new String[]{key, name});
            return id;
        });
    }

    private static String opt(JSONObject q, String field) {
        String v = q.optString(field).trim();
        return v.isEmpty() ? null : v;
    }

    private static Object nul(String v) { return v == null ? JSONObject.NULL : v; }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    private static String last8(String d) { return d.length() > 8 ? d.substring(d.length() - 8) : d; }

    private static JSONObject reply(String code, Object result) throws JSONException {
        return new JSONObject().put("code", code).put("result", result);
    }

    private static JSONObject res(String code, JSONObject res) throws JSONException {
        return reply(code, new JSONObject().put("res", res));
    }
}
