/*
 * Keeps versions of the game's files on disk, each in a folder named by its id, and records in
 * state.json which one is served. A caller fetches lists with fetchText, fills one version's
 * folder with stage (copying unchanged files from the version in use, downloading the rest through
 * get), then makes it current but unconfirmed with apply. load must run at start: it rebuilds
 * state, counts a try for an unconfirmed version and falls back through giveUp, while confirm
 * later frees the previous version. Most methods share state under this object's lock; fileFor
 * reads the whole-replaced served map without it, and cancel stops a download from another thread
 * through stopped and live.
 */
package date.arcueid.tsukirebuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads updates of the game's files from the site and keeps every version in a folder of its
 * own under {@code dir}. The version in use is {@code current}; until the game confirms it, the
 * version before it is kept as {@code previous}.
 *
 * <p>A file is downloaded only when it is missing or its hash is not the listed one; a file the
 * version in use already has with the same hash is copied instead.
 *
 * <p>A version that is not confirmed after being loaded {@link #TRIES} times is rejected, and the
 * previous version is used again.
 */
final class Updates {
    /** Timeouts, in milliseconds, for connecting and for a stalled read. */
    private static final int CONNECT = 15_000;
    private static final int STALL = 30_000;
    /** How many loads an unconfirmed version gets before it is set aside. */
    private static final int TRIES = 2;

    /** Shapes of the paths, queries, ids and hashes the site may send. */
    private static final Pattern SAFE_PATH = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*(/[A-Za-z0-9_][A-Za-z0-9_.-]*)*");
    /**
     * Used by address for the part after a single "?": "h=" and then one to 64 lowercase hex
     * digits.
     */
    private static final Pattern QUERY = Pattern.compile("h=[0-9a-f]{1,64}");
    private static final Pattern ID = Pattern.compile("[0-9a-f]{12}-[0-9a-f]{8}");
    /**
     * The length of a hash also picks its algorithm in digest: 32 digits for MD5, 64 for SHA-256.
     */
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{32}|[0-9a-f]{64}");
    private static final Pattern VERSION = Pattern.compile("[0-9a-f]{12}");
    private static final Pattern MD5 = Pattern.compile("[0-9a-f]{32}");

    /**
     * Holds state.json and one folder per version id; load deletes it whole when the saved bundle
     * differs.
     */
    private final File dir;
    /** The address of the game's files, without a trailing "/". */
    private final String origin;
    /** The bundle of this build; state saved for another bundle is thrown away. */
    private final String bundle;

    /** Takes one downloaded chunk. */
    private interface Piece {
        /**
         * Only the first length bytes are valid, and get reuses the array for its next read, so
         * they must be written or copied before returning.
         */
        void take(byte[] bytes, int length) throws IOException;
    }

    /** Told how many bytes of how many have been downloaded. */
    interface Progress {
        /**
         * Called on stage's thread; done counts only the files still missing, and of is the sum of
         * their sizes, not the whole version's.
         */
        void at(long done, long of);
    }

    /**
     * The parsed state.json with keys bundle, current, previous, confirmed, tries and rejected;
     * guarded by this object's lock and written out by save.
     */
    private JSONObject state;
    /** The meta of the version in use, or null when no version is in use. Replaced whole. */
    private JSONObject meta;
    /**
     * Path to file of the version in use; a new map is published each time, never changed in
     * place, so fileFor reads it without the lock.
     */
    private volatile Map<String, File> served = Collections.emptyMap();
    /**
     * True while stage runs; guarded by the lock, it refuses a second stage and any apply
     * meanwhile.
     */
    private boolean busy;
    /**
     * Set by cancel and cleared when stage or fetchText starts; get checks it before the response
     * and after each read.
     */
    private volatile boolean stopped;
    /**
     * The connection get has open, so cancel can disconnect it from another thread.
     */
    private volatile HttpURLConnection live;

    Updates(File dir, String origin, String bundle) {
        this.dir = dir;
        // One trailing slash is removed because address always adds "/" before the path.
        this.origin = origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin;
        this.bundle = bundle;
        // Nothing is read from disk until load is called.
        this.state = fresh();
    }

    private JSONObject fresh() {
        try {
            return new JSONObject()
                    .put("bundle", bundle)
                    .put("current", JSONObject.NULL)
                    .put("previous", JSONObject.NULL)
                    .put("confirmed", true).put("tries", 0)
                    .put("rejected", new JSONArray());
        } catch (JSONException e) {
            // put fails only on values such as NaN numbers, which none of these are, so the
            // checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** True when {@code text} is wholly of one shape. */
    private static boolean is(Pattern pattern, String text) {
        // matches needs the whole text to fit, so a hash with extra characters fails; null never
        // fits.
        return text != null && pattern.matcher(text).matches();
    }

    private String current() {
        // isNull is also true for a missing key, so an absent or JSON-null current both give null.
        return state.isNull("current") ? null : state.optString("current", null);
    }

    private String previous() {
        return state.isNull("previous") ? null : state.optString("previous", null);
    }

    private File folder(String id) {
        return new File(dir, id);
    }

    /** A file of a version, at its place among the others. */
    private File place(String id, String path) {
        // path may hold "/" for nested folders; SAFE_PATH, checked by callers, makes every segment
        // start with a letter, digit or "_", which rules out ".." and absolute paths.
        return new File(new File(folder(id), "files"), path);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase digits, high half first: 0x3f gives "3f"; the masks
            // drop the sign bits of negative bytes, and the lowercase output matches the HASH
            // patterns.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /** A 32-digit hash is MD5, any other SHA-256. */
    private static MessageDigest digest(String hash) {
        try {
            // Only the length is looked at; callers have checked HASH, so any other length is 64.
            // Both algorithms must exist on every Java platform.
            return MessageDigest.getInstance(hash.length() == 32 ? "MD5" : "SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hashFile(File file, String hash) throws IOException {
        MessageDigest digest = digest(hash);
        byte[] bytes = new byte[64 << 10];
        try (FileInputStream in = new FileInputStream(file)) {
            for (int read; (read = in.read(bytes)) > 0;) digest.update(bytes, 0, read);
        }
        return hex(digest.digest());
    }

    private static byte[] readAll(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] bytes = new byte[64 << 10];
            for (int read; (read = in.read(bytes)) > 0;) out.write(bytes, 0, read);
            return out.toByteArray();
        }
    }

    private static void writeWhole(File file, String text) throws IOException {
        // The text goes to a ".tmp" sibling that is synced before the rename over file, and a
        // failed rename is reported as IOException.
        File temp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!temp.renameTo(file)) throw new IOException("could not write " + file);
    }

    private static void remove(File file) {
        File[] children = file.listFiles();
        // Children are deleted first because a non-empty folder cannot be deleted; failures are
        // ignored.
        if (children != null) for (File child : children) remove(child);
        file.delete();
    }

    /** Deletes a version's folder, if {@code id} is a version's id. */
    private void drop(String id) {
        // The id check keeps drop from deleting state.json or anything named by a null or odd
        // value taken from state.
        if (is(ID, id)) remove(folder(id));
    }

    private void save() throws IOException {
        writeWhole(new File(dir, "state.json"), state.toString());
    }

    /** The saved meta of a version, or null when it cannot be read, is not that version's, or a
     *  file it lists is missing or of another size. */
    private JSONObject read(String id) {
        try {
            if (!is(ID, id)) return null;
            // Expects the shape apply writes: id, time, version, assets and files mapping each
            // path to [size, hash].
            JSONObject result = new JSONObject(new String(readAll(new File(folder(id), "meta.json")),
                    StandardCharsets.UTF_8));
            if (!id.equals(result.optString("id"))) return null;
            JSONObject asked = result.getJSONObject("files");
            for (Iterator<String> names = asked.keys(); names.hasNext();) {
                String path = names.next();
                File file = place(id, path);
                // Only sizes are compared, not hashes, so this check stays cheap on every load.
                if (!is(SAFE_PATH, path) || !file.isFile() || file.length() != asked.getJSONArray(path).getLong(0)) {
                    return null;
                }
            }
            return result;
        } catch (IOException | JSONException e) {
            // Any unreadable or malformed meta counts as a version that is not whole.
            return null;
        }
    }

    /** The files currently in use, under the meta that lists them. */
    private void use(JSONObject meta) throws JSONException {
        // Built fully before being published, so a reader of served never sees a half-filled map;
        // a null meta gives an empty one.
        Map<String, File> served = new HashMap<>();
        if (meta != null) {
            String id = meta.getString("id");
            for (Iterator<String> names = meta.getJSONObject("files").keys(); names.hasNext();) {
                String path = names.next();
                served.put(path, place(id, path));
            }
        }
        this.meta = meta;
        this.served = served;
    }

    /** Rejects the current version and goes back to the one before it. */
    private void giveUp() throws JSONException {
        // Does not save; load writes the state once it has finished deciding.
        String rejected = current();
        if (rejected != null) {
            JSONArray before = state.optJSONArray("rejected");
            JSONArray trimmed = new JSONArray();
            List<String> kept = new ArrayList<>();
            if (before != null) for (int i = 0; i < before.length(); i++) {
                // Odd entries and earlier copies of the rejected id are left out, so a rejected id
                // moves to the end: [a, b, c] with b rejected again gives [a, c, b].
                if (is(ID, before.optString(i)) && !rejected.equals(before.optString(i))) {
                    kept.add(before.optString(i));
                }
            }
            kept.add(rejected);
            // at most the eight latest are remembered.
            for (String id : kept.subList(Math.max(0, kept.size() - 8), kept.size())) {
                trimmed.put(id);
            }
            state.put("rejected", trimmed);
            drop(rejected);
        }
        // With no previous, read(null) fails its id check, so no version is used.
        String back = previous();
        // the previous version is used only if it is still whole.
        state.put("current", read(back) != null ? back : JSONObject.NULL)
                .put("previous", JSONObject.NULL)
                .put("confirmed", true).put("tries", 0);
    }

    /** (Re)loads the saved state and decides which version, if any, is used. An unconfirmed
     *  version counts one more try, or is rejected once it has had its tries. */
    synchronized void load() {
        // Null means nothing usable was read, which is treated like a first start.
        JSONObject read = null;
        try {
            read = new JSONObject(new String(readAll(new File(dir, "state.json")), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            // no state yet, or one that cannot be read: start again.
        }
        try {
            if (read == null || !bundle.equals(read.optString("bundle"))) {
                // the state of another bundle: its versions are thrown away.
                if (read != null) remove(dir);
                state = fresh();
                use(null);
                return;
            }
            state = read;
            // A state saved without rejected gets an empty list so giveUp and info can rely on it.
            if (state.optJSONArray("rejected") == null) state.put("rejected", new JSONArray());
            if (current() != null && !state.optBoolean("confirmed", true)) {
                // With TRIES of 2: apply saves tries 1, the next load raises it to 2, and the load
                // after that, still unconfirmed, gives up.
                if (state.optInt("tries", 0) >= TRIES) giveUp();
                else state.put("tries", state.optInt("tries", 0) + 1);
            }
            // a version whose files are not all there is rejected.
            if (current() != null && read(current()) == null) giveUp();
            // current is read again because giveUp may have changed it.
            use(current() != null ? read(current()) : null);
            // The counted try is saved at once, so a crash before confirm still counts it.
            save();
        } catch (IOException | JSONException e) {
            // Only the state in memory is reset; nothing on disk changes.
            state = fresh();
            served = Collections.emptyMap();
            meta = null;
        }
    }

    /** The file to give out for {@code path}, or null when the version in use has none. */
    File fileFor(String path) {
        // No lock is taken; served is volatile and replaced whole.
        return served.get(path);
    }

    /** The meta of the version in use, and the ids of the rejected versions. */
    synchronized JSONObject info() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("current", meta != null ? meta : JSONObject.NULL);
        result.put("rejected", state.optJSONArray("rejected") != null
                ? state.optJSONArray("rejected") : new JSONArray());
        return result;
    }

    /** The game says the current version starts: the one before it is no longer kept. */
    synchronized void confirm() throws IOException, JSONException {
        // Nothing to do when already confirmed, including when no version is in use.
        if (state.optBoolean("confirmed", true)) return;
        String old = previous();
        state.put("confirmed", true).put("tries", 0).put("previous", JSONObject.NULL);
        save();
        // Saved first, so the state on disk never names a previous folder that is gone; the
        // equality check keeps the current folder.
        if (old != null && !old.equals(current())) drop(old);
    }

    /** The address to ask for {@code path}, which must be a path of the site's. */
    private String address(String path) throws IOException {
        // The limit of -1 keeps a trailing empty part, so "a?" gives ["a", ""] and fails QUERY; a
        // second "?" gives three parts and fails; null gives none and fails.
        String[] parts = path == null ? new String[0] : path.split("\\?", -1);
        if (parts.length < 1 || parts.length > 2 || !is(SAFE_PATH, parts[0])
                || parts.length == 2 && !is(QUERY, parts[1])) {
            throw new IOException("not a path of the site's: " + path);
        }
        // For "data/x.bin?h=ab12" this is origin, "/" and the path unchanged.
        return origin + "/" + path;
    }

    /** Fetches {@code url} into what is given, of at most {@code most} bytes. */
    private void get(String url, long most, Piece piece) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Published before connecting so cancel can also end a connect or a wait for the response.
        live = connection;
        try {
            connection.setConnectTimeout(CONNECT);
            connection.setReadTimeout(STALL);
            // A redirect answer is not followed and so fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (stopped) throw new IOException("stopped");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            byte[] bytes = new byte[64 << 10];
            long read = 0;
            try (InputStream in = connection.getInputStream()) {
                for (int got; (got = in.read(bytes)) > 0;) {
                    if (stopped) throw new IOException("stopped");
                    read += got;
                    // Counted before the chunk is handed on, so at most most bytes ever reach
                    // piece: with most of 100, a second 64-byte chunk brings read to 128 and
                    // throws without being passed.
                    if (read > most) throw new IOException(url + ": larger than expected");
                    piece.take(bytes, got);
                }
            }
        } finally {
            // On every exit the connection is cleared and disconnected.
            live = null;
            connection.disconnect();
        }
    }

    /** The file the site lists at {@code path}, whole — checked against its hash when the hash is known. */
    String fetchText(String path, String hash) throws IOException {
        if (hash != null && !is(HASH, hash)) throw new IOException("not a hash");
        // Cleared so a cancel of an earlier download does not end this one.
        stopped = false;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        get(address(path), 4 << 20, (bytes, length) -> buffer.write(bytes, 0, length));
        byte[] body = buffer.toByteArray();
        // A null hash skips the check; otherwise the digest is chosen by the hash's length.
        if (hash != null && !hex(digest(hash).digest(body)).equals(hash)) {
            throw new IOException(path + ": not the file the site lists");
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    /** Makes certain that every file of {@code files} is in {@code id}'s folder, copying what the
     *  version in use already has and downloading the rest, each checked against its size and hash. */
    void stage(String id, JSONArray files, Progress progress) throws IOException, JSONException {
        synchronized (this) {
            // Checks and the busy flag are set under the lock, but the download runs outside it,
            // so info, confirm and cancel are not held up.
            if (busy) throw new IOException("an update is being downloaded already");
            if (!is(ID, id) || files == null) throw new IOException("not an update");
            // The current folder's files are being served, so they are never rewritten here.
            if (id.equals(current())) throw new IOException("that update is in use");
            busy = true;
            stopped = false;
        }
        try {
            // every entry is checked before anything is touched.
            for (int i = 0; i < files.length(); i++) {
                JSONObject entry = files.getJSONObject(i);
                // A missing size reads as -1 and fails; sizes above 2L << 30, which is 2 GiB, fail
                // too.
                long size = entry.optLong("size", -1);
                if (!is(SAFE_PATH, entry.optString("path", null)) || !is(HASH, entry.optString("hash", null))
                        || size < 0 || size > 2L << 30) {
                    throw new IOException("not an update's file: " + entry.optString("path"));
                }
                // Only checked here; the address itself is built again when downloading.
                address(entry.optString("from", null));
            }
            dir.mkdirs();
            // only the current, the previous and this version are kept.
            String[] keptVersions = dir.list();
            if (keptVersions != null) for (String name : keptVersions) {
                if (is(ID, name) && !name.equals(id) && !name.equals(current()) && !name.equals(previous())) {
                    drop(name);
                }
            }
            List<JSONObject> missing = new ArrayList<>();
            long total = 0;
            // Each serving entry is [size, hash], so index 1 below is the hash.
            JSONObject serving = meta != null ? meta.getJSONObject("files") : null;
            for (int i = 0; i < files.length(); i++) {
                JSONObject entry = files.getJSONObject(i);
                String path = entry.getString("path"), hash = entry.getString("hash");
                File held = place(id, path);
                // A full hash check, unlike read's size check, so files kept from an earlier
                // stopped stage of the same id are skipped only when right.
                if (held.isFile() && held.length() == entry.getLong("size") && hashFile(held, hash).equals(hash)) {
                    continue; // already this file.
                }
                held.getParentFile().mkdirs();
                // a file the version in use has with the same hash is copied instead of downloaded.
                if (serving != null && serving.has(path) && hash.equals(serving.getJSONArray(path).getString(1))) {
                    File part = new File(held.getPath() + ".part");
                    copy(place(meta.getString("id"), path), part);
                    // The copy is hashed before being renamed; on a mismatch or failed rename it
                    // is deleted and the file is downloaded instead.
                    if (hashFile(part, hash).equals(hash) && part.renameTo(held)) continue;
                    part.delete();
                }
                missing.add(entry);
                total += entry.getLong("size");
            }
            // Arrays let the lambda change these counters; shown starting at 0 makes the first
            // chunk report.
            long[] done = new long[] {0}, shown = new long[] {0};
            final long all = total;
            if (progress != null) progress.at(0, total);
            for (JSONObject entry : missing) {
                if (stopped) throw new IOException("stopped");
                String path = entry.getString("path"), hash = entry.getString("hash");
                long size = entry.getLong("size");
                File file = place(id, path);
                File part = new File(file.getPath() + ".part");
                MessageDigest digest = digest(hash);
                // done before this file, so done minus wrote is this file's own byte count.
                long wrote = done[0];
                try (FileOutputStream out = new FileOutputStream(part)) {
                    get(address(entry.getString("from")), size, (bytes, length) -> {
                        out.write(bytes, 0, length);
                        digest.update(bytes, 0, length);
                        done[0] += length;
                        // progress is reported at most every 100 ms.
                        long now = System.currentTimeMillis();
                        if (progress != null && now - shown[0] > 100) {
                            shown[0] = now;
                            progress.at(done[0], all);
                        }
                    });
                    out.getFD().sync();
                } catch (IOException | RuntimeException bad) {
                    part.delete();
                    // A failure caused by cancel, such as a read ended by disconnect (which the
                    // JVM's HttpURLConnection may report unchecked), is reported as "stopped"
                    // rather than as the socket error.
                    if (stopped) throw new IOException("stopped");
                    throw bad;
                }
                // get only caps the length, so a body shorter than size passes it and is caught
                // here.
                if (done[0] - wrote != size || !hex(digest.digest()).equals(hash)) {
                    part.delete();
                    throw new IOException(path + ": not the file the site lists");
                }
                // A file gets its real name only after its size and hash match.
                if (!part.renameTo(file)) throw new IOException("could not keep " + path);
            }
            if (progress != null) progress.at(done[0], total);
        } finally {
            synchronized (this) {
                // Cleared on every exit; files already renamed stay for a later stage of the same
                // id.
                busy = false;
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        byte[] bytes = new byte[64 << 10];
        try (FileInputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            for (int read; (read = in.read(bytes)) > 0;) out.write(bytes, 0, read);
            // Synced before the caller hashes and renames the copy.
            out.getFD().sync();
        }
    }

    /** Stops whatever is being downloaded; disconnecting the live connection ends a blocked read. */
    void cancel() {
        // The flag is set first, so a read that returns before the disconnect still stops at the
        // next check.
        stopped = true;
        HttpURLConnection connection = live;
        if (connection != null) connection.disconnect();
    }

    /** From now on, {@code id}'s version is used. All of its files must have been downloaded. */
    synchronized void apply(String id, JSONObject answer) throws IOException, JSONException {
        if (busy) throw new IOException("an update is being downloaded");
        if (!is(ID, id) || answer == null || !id.equals(answer.optString("id"))
                || answer.optJSONObject("files") == null) {
            throw new IOException("not an update");
        }
        // optDouble gives NaN when time is missing or not a number, so either is refused.
        if (!answer.has("time") || Double.isNaN(answer.optDouble("time"))
                || !is(VERSION, answer.optString("version", null)) || !is(MD5, answer.optString("assets", null))) {
            throw new IOException("not an update");
        }
        // only the size and the hash of each file are kept.
        JSONObject asked = answer.getJSONObject("files");
        JSONObject keep = new JSONObject();
        for (Iterator<String> names = asked.keys(); names.hasNext();) {
            String path = names.next();
            JSONArray entry = asked.optJSONArray(path);
            if (!is(SAFE_PATH, path) || entry == null || !is(HASH, entry.optString(1, null))) {
                throw new IOException("not an update's file: " + path);
            }
            File file = place(id, path);
            // Only sizes are checked here; stage has already checked hashes.
            if (!file.isFile() || file.length() != entry.getLong(0)) {
                throw new IOException(path + " has not been downloaded");
            }
            keep.put(path, new JSONArray().put(entry.getLong(0)).put(entry.getString(1)));
        }
        // getLong drops any fraction of time, so 1.7 is stored as 1.
        JSONObject answerOnDisk = new JSONObject().put("id", id).put("time", answer.getLong("time"))
                .put("version", answer.getString("version")).put("assets", answer.getString("assets"))
                .put("files", keep);
        // Meta is written before the state names this version, so the saved state never points at
        // a folder without meta.
        writeWhole(new File(folder(id), "meta.json"), answerOnDisk.toString());
        String old = current(), older = previous();
        // a confirmed current version becomes the previous one; an unconfirmed one is dropped.
        if (!id.equals(old)) {
            if (state.optBoolean("confirmed", true)) {
                // Keeps at most two versions besides this one: with current b confirmed and
                // previous a, applying c drops a and keeps b as previous.
                if (older != null && !older.equals(id)) drop(older);
                state.put("previous", old != null ? old : JSONObject.NULL);
            } else if (old != null) {
                // An unconfirmed current is dropped while previous stays as the fallback.
                drop(old);
            }
        }
        // tries starts at 1, counting this start as the first of TRIES.
        state.put("current", id).put("confirmed", false).put("tries", 1);
        save();
        use(answerOnDisk);
    }
}
