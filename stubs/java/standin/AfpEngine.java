package standin;

import com.ellenia.syncnowafp.AfpSyncIdentifierListener.Ident;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tContentType;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tIdResult;
import com.ellenia.syncnowafp.AfpSyncIdentifierListener.tTimestamp;
import com.ellenia.syncnowafp.AudioSetting;
import com.ellenia.syncnowafp.IdentificationLatency;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's native engine (the library AfpSyncIdentifierJNI, which can't be had here).
 * stubs/c/AfpSyncIdentifierJNI.c forwards every native method of AfpSyncIdentifierNative to the
 * static method of the same name here, with the calling object first; the engine calls back the
 * object's Java methods (onIdsReady, onRemoteRequestReady, ...). Local identification finds each
 * window of input in the ingested content elements (raw 16-bit PCM in the audio setting fed);
 * remote identification sends each window to the identification server (IdentificationServer).
 * Settings: afp.server (or AFP_SERVER) gives the default server address, afp.demographics (or
 * AFP_DEMOGRAPHICS) turns demographics on.
 */
public final class AfpEngine {

    private static final Map<Object, AfpEngine> engines = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final AtomicLong handles = new AtomicLong();
    private static final AtomicLong tokens = new AtomicLong();

    private final Object self;
    private final String authorizationCode;
    private final IdentificationLatency latency;
    private AudioSetting audio = AudioSetting.E_AUDIO_44100HZ_MONO_16BIT;
    private String hostName = setting("afp.server", "AFP_SERVER", "http://localhost:8765");
    private String userName = "";
    private String password = null;
    private long detectionDutyMs = 0;

    private final List<Element> elements = new ArrayList<>();
    private boolean indexed = false;
    private boolean local = false;
    private boolean remote = false;
    private boolean singleShot = false;

    private final ByteArrayOutputStream buffered = new ByteArrayOutputStream();
    private long inputBytes = 0;
    private long sinceRequestMs = 0;
    private final Map<Long, Long> requestOffsets = new HashMap<>();
    private FileOutputStream recorder = null;

    private static final class Element {
        final String id;
        final byte[] pcm;
        final String comment;
        WindowMatcher matcher;

        Element(String id, byte[] pcm, String comment) {
            this.id = id;
            this.pcm = pcm;
            this.comment = comment;
        }
    }

    private AfpEngine(Object self, String authorizationCode, IdentificationLatency latency) {
        this.self = self;
        this.authorizationCode = authorizationCode == null ? "" : authorizationCode;
        this.latency = latency;
    }

    static String setting(String property, String variable, String fallback) {
        String value = System.getProperty(property, System.getenv(variable));
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static AfpEngine of(Object self) {
        AfpEngine engine = engines.get(self);
        if (engine == null) {
            throw new IllegalStateException("identifier already released");
        }
        return engine;
    }

    // ---- native methods, forwarded by the JNI glue ----

    public static String GetVersion() {
        return "standin-1.0";
    }

    public static long initAfpSyncIdentifier(Object self, String systemInformation, String authorizationCode,
                                             Object latency, String configurationPath) {
        engines.put(self, new AfpEngine(self, authorizationCode, (IdentificationLatency) latency));
        return handles.incrementAndGet();
    }

    public static void releaseNative(Object self) {
        AfpEngine engine = engines.remove(self);
        if (engine != null) {
            engine.release();
        }
    }

    public static void process(Object self, byte[] data) {
        of(self).process(data);
    }

    public static void resetInputStream(Object self) {
        AfpEngine engine = of(self);
        synchronized (engine) {
            engine.buffered.reset();
        }
    }

    public static boolean setRecorderFilename(Object self, String name) {
        return of(self).openRecorder(name);
    }

    public static void startLocalIndexing(Object self) {
        of(self).index();
    }

    public static boolean waitForLocalIndexReady(Object self, int timeoutMs) {
        return of(self).waitForIndex(timeoutMs);
    }

    public static void setDetectionIntervalDuty(Object self, long ms) {
        of(self).detectionDutyMs = ms;
    }

    public static void localIngest(Object self, String id, byte[] data, String comment) {
        AfpEngine engine = of(self);
        synchronized (engine) {
            engine.elements.add(new Element(id, data, comment));
            engine.indexed = false;
        }
    }

    public static void startLocalIdentification(Object self) {
        of(self).run(true, null, null);
    }

    public static void stopLocalIdentification(Object self) {
        of(self).run(false, null, null);
    }

    public static void startRemoteIdentification(Object self) {
        of(self).run(null, true, null);
    }

    public static void stopRemoteIdentification(Object self) {
        of(self).run(null, false, null);
    }

    public static void startRemoteSingleShotIdentification(Object self) {
        of(self).run(null, null, true);
    }

    public static void setAudio(Object self, Object setting) {
        of(self).audio = (AudioSetting) setting;
    }

    public static Object getAudio(Object self) {
        return of(self).audio;
    }

    public static void setCurrentRemoteHostName(Object self, String value) {
        of(self).hostName = value;
    }

    public static String getCurrentRemoteHostName(Object self) {
        return of(self).hostName;
    }

    public static void setCurrentRemoteUserName(Object self, String value) {
        of(self).userName = value;
    }

    public static String getCurrentRemoteUserName(Object self) {
        return of(self).userName;
    }

    public static void setCurrentRemotePassword(Object self, String value) {
        of(self).password = value;
    }

    /** Base64 of "user:password" once both are set, else the authorization code. */
    public static String getCurrentRemoteCredentials(Object self) {
        AfpEngine engine = of(self);
        if (engine.userName != null && !engine.userName.isEmpty() && engine.password != null) {
            String pair = engine.userName + ":" + engine.password;
            return Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        }
        return engine.authorizationCode;
    }

    public static Object getLatency(Object self) {
        return of(self).latency;
    }

    public static boolean getDemographicsEnabled(Object self) {
        return Boolean.parseBoolean(setting("afp.demographics", "AFP_DEMOGRAPHICS", "false"));
    }

    public static void onRemoteIdentificationReply(Object self, long token, String reply) {
        of(self).reply(token, reply);
    }

    public static void onRemoteIdentificationReplyError(Object self, long token, String error) {
        AfpEngine engine = of(self);
        engine.deliver(error(tIdResult.E_IDENT_REMOTE_ERROR, "remote identification failed: " + error, engine.offsetOf(token)));
    }

    // ---- the engine ----

    private int channels() {
        return WindowMatcher.channels(audio.name());
    }

    private long toMs(long bytes) {
        return WindowMatcher.samplesToMs(bytes / 2, audio.name());
    }

    private int windowBytes() {
        int seconds = latency == IdentificationLatency.LONG ? 4 : latency == IdentificationLatency.MEDIUM ? 2 : 1;
        return seconds * WindowMatcher.rate(audio.name()) * channels() * 2;
    }

    private boolean running() {
        return local || remote || singleShot;
    }

    private void run(Boolean newLocal, Boolean newRemote, Boolean newSingleShot) {
        boolean before;
        boolean after;
        synchronized (this) {
            before = running();
            local = newLocal == null ? local : newLocal;
            remote = newRemote == null ? remote : newRemote;
            singleShot = newSingleShot == null ? singleShot : newSingleShot;
            after = running();
        }
        if (!before && after) {
            callback("onAudioIdentificationSessionBegin", new Class<?>[0]);
        } else if (before && !after) {
            callback("onAudioIdentificationSessionEnd", new Class<?>[0]);
        }
    }

    private synchronized boolean openRecorder(String name) {
        try {
            closeRecorder();
            recorder = new FileOutputStream(name);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void closeRecorder() throws IOException {
        if (recorder != null) {
            recorder.close();
            recorder = null;
        }
    }

    private void index() {
        synchronized (this) {
            for (Element element : elements) {
                if (element.matcher == null) {
                    element.matcher = new WindowMatcher(element.pcm, channels());
                }
            }
            indexed = true;
            notifyAll();
        }
        callback("onLocalIndexReady", new Class<?>[0]);
    }

    private synchronized boolean waitForIndex(int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!indexed && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return indexed;
    }

    private void process(byte[] data) {
        List<Runnable> work = new ArrayList<>();
        synchronized (this) {
            if (recorder != null) {
                try {
                    recorder.write(data);
                    recorder.flush();
                } catch (IOException e) {
                    callback("onLogger", new Class<?>[] {int.class, String.class}, 1, "recorder: " + e.getMessage());
                }
            }
            buffered.write(data, 0, data.length);
            int size = windowBytes();
            byte[] all = buffered.toByteArray();
            int used = 0;
            while (all.length - used >= size) {
                byte[] window = java.util.Arrays.copyOfRange(all, used, used + size);
                used += size;
                inputBytes += size;
                long offsetMs = toMs(inputBytes);
                sinceRequestMs += toMs(size);
                if (local) {
                    work.add(() -> deliver(identifyLocally(window, offsetMs)));
                }
                if (singleShot || (remote && sinceRequestMs >= detectionDutyMs)) {
                    sinceRequestMs = 0;
                    boolean endsSession = singleShot && !local && !remote;
                    singleShot = false;
                    work.add(() -> request(window, offsetMs));
                    if (endsSession) {
                        work.add(() -> callback("onAudioIdentificationSessionEnd", new Class<?>[0]));
                    }
                }
            }
            buffered.reset();
            buffered.write(all, used, all.length - used);
        }
        for (Runnable step : work) {
            step.run();
        }
    }

    private Ident identifyLocally(byte[] windowPcm, long offsetMs) {
        short[] window = WindowMatcher.samples(windowPcm);
        Element bestElement = null;
        double[] best = null;
        synchronized (this) {
            if (!indexed || elements.isEmpty()) {
                return error(tIdResult.E_IDENT_LOCAL_ERROR, "no local index: nothing ingested and indexed", offsetMs);
            }
            for (Element element : elements) {
                double[] match = element.matcher.find(window);
                if (match != null && (best == null || match[1] < best[1])) {
                    best = match;
                    bestElement = element;
                }
            }
        }
        if (best == null) {
            return error(tIdResult.E_IDENT_LOCAL_ERROR, "no ingested content matches the audio", offsetMs);
        }
        Ident ident = new Ident();
        ident.identificationResult = tIdResult.E_IDENT_LOCAL;
        ident.contentType = tContentType.E_IDENT_ASSET;
        ident.contentId = bestElement.id;
        ident.metadata = bestElement.comment;
        ident.presentationTimeStampType = tTimestamp.E_IDENT_TIMESTAMP;
        ident.presentationTimeStamp = WindowMatcher.samplesToMs((long) best[0] + window.length, audio.name());
        ident.assetDuration = toMs(bestElement.pcm.length);
        ident.presentationOffset = offsetMs;
        ident.ber = best[1];
        return ident;
    }

    private static Ident error(tIdResult result, String why, long offsetMs) {
        Ident ident = new Ident();
        ident.identificationResult = result;
        ident.contentType = tContentType.E_IDENT_NO_CONTENT;
        ident.presentationTimeStampType = tTimestamp.E_IDENT_NO_TIMESTAMP;
        ident.contentId = "";
        ident.metadata = why;
        ident.presentationOffset = offsetMs;
        return ident;
    }

    private void request(byte[] window, long offsetMs) {
        long token = tokens.incrementAndGet();
        String query;
        synchronized (this) {
            requestOffsets.put(token, offsetMs);
            query = new JSONObject(Map.of("audio", Base64.getEncoder().encodeToString(window),
                    "setting", audio.name(), "offset", offsetMs)).toString();
        }
        callback("onRemoteRequestReady", new Class<?>[] {long.class, String.class, long.class}, token, query, offsetMs);
    }

    private synchronized long offsetOf(long token) {
        Long offset = requestOffsets.remove(token);
        return offset == null ? 0 : offset;
    }

    /** Results of the server: {"results": [{"contentId", "metadata", "type": asset|live|backlog,
     *  "timestamp", "duration" (asset) or "utc" (feeds), "ber"}]}. */
    private void reply(long token, String json) {
        long offsetMs = offsetOf(token);
        List<Ident> idents = new ArrayList<>();
        try {
            JSONArray results = new JSONObject(json).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                Ident ident = new Ident();
                ident.identificationResult = tIdResult.E_IDENT_REMOTE;
                ident.contentId = result.getString("contentId");
                ident.metadata = result.optString("metadata");
                ident.ber = result.optDouble("ber", 0);
                ident.presentationOffset = offsetMs;
                String type = result.getString("type");
                if (type.equals("asset")) {
                    ident.contentType = tContentType.E_IDENT_ASSET;
                    ident.presentationTimeStampType = tTimestamp.E_IDENT_TIMESTAMP;
                    ident.presentationTimeStamp = result.getLong("timestamp");
                    ident.assetDuration = result.getLong("duration");
                } else {
                    ident.contentType = type.equals("live") ? tContentType.E_IDENT_FEED_LIVE : tContentType.E_IDENT_FEED_BACKLOG;
                    ident.presentationTimeStampType = tTimestamp.E_IDENT_TIMESTAMP_UTC;
                    ident.presentationTimeStampUTC = result.getString("utc");
                }
                idents.add(ident);
            }
        } catch (JSONException e) {
            idents.clear();
            idents.add(error(tIdResult.E_IDENT_REMOTE_ERROR, "unreadable server reply: " + e.getMessage(), offsetMs));
        }
        if (idents.isEmpty()) {
            idents.add(error(tIdResult.E_IDENT_REMOTE_ERROR, "the server found no content for the audio", offsetMs));
        }
        deliver(idents.toArray(new Ident[0]));
    }

    private void deliver(Ident... idents) {
        callback("onIdsReady", new Class<?>[] {Ident[].class}, (Object) idents);
    }

    private void callback(String name, Class<?>[] types, Object... args) {
        try {
            Method method = self.getClass().getMethod(name, types);
            method.setAccessible(true);
            method.invoke(self, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name + " callback failed", e.getCause() == null ? e : e.getCause());
        }
    }

    private synchronized void release() {
        local = remote = singleShot = false;
        elements.clear();
        buffered.reset();
        try {
            closeRecorder();
        } catch (IOException e) {
            // nothing left to write to
        }
    }
}
