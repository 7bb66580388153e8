/*
 * Persists a small JSON push-state record in a push folder under the app's no-backup files
 * directory, and lets callers read or change it inside a critical section. updateState does the
 * core work. It keeps threads of this process apart through class-level synchronization and keeps
 * other processes out through an exclusive lock on a separate state.lock file. It then reads
 * state.json, or starts from an empty object, and hands the object to a callback. It writes the
 * object back through AtomicFile only when asked and only if its serialized form changed.
 * readState and hasConsent are thin callers of it, and isSameBinding compares a state object with
 * a payload without touching the file.
 */
package app.push;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.io.CloseableKt;

import kotlin.io.TextStreamsKt;

import kotlin.jdk7.AutoCloseableKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

import kotlin.text.Charsets;

import kotlin.text.StringsKt;

import android.content.Context;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Every working member is static; INSTANCE only serves as the receiver argument of the
 * default-argument bridge.
 */
public final class PushStateStore {
    public static final PushStateStore INSTANCE = new PushStateStore();

    private PushStateStore() {
    }

    /**
     * Runs block on the stored push state while holding a file lock; when write is set and
     * the block changed the state, the new state is written back atomically.
     */
    public static synchronized <T> T updateState(Context context, boolean write, Function1<? super JSONObject, ? extends T> block) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(block, "block");
            // Creating the folder on each call lets both the lock file and state.json be opened on
            // first use.
            File directory = new File(context.getNoBackupFilesDir(), "push");
            directory.mkdirs();
            // The lock is held on its own file rather than on state.json, because AtomicFile
            // commits a write by swapping files, and a lock on the old state.json would not cover
            // its replacement.
            FileChannel channel = new RandomAccessFile(new File(directory, "state.lock"), "rw").getChannel();
            T invoke;
            try {
                // Blocks until no other process holds the lock. The synchronized method keeps two
                // threads of this JVM from requesting it at once, which FileChannel.lock would
                // reject with OverlappingFileLockException.
                FileLock lock = channel.lock();
                try {
                    AtomicFile file = new AtomicFile(new File(directory, "state.json"));
                    JSONObject state;
                    try {
                        // openRead throws FileNotFoundException when no state file exists yet, and
                        // the catch below turns that first-run case into an empty state.
                        FileInputStream openRead = file.openRead();
                        Intrinsics.checkNotNullExpressionValue(openRead, "openRead(...)");
                        InputStreamReader inputStreamReader = new InputStreamReader(openRead, Charsets.UTF_8);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                        String text;
                        try {
                            text = TextStreamsKt.readText(bufferedReader);
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(bufferedReader, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(bufferedReader, null);
                        // Malformed content makes JSONObject throw JSONException. That exception
                        // is not caught here, so it leaves updateState after the lock and channel
                        // are closed.
                        state = new JSONObject(text);
                    } catch (FileNotFoundException e) {
                        state = new JSONObject();
                    }
                    // The callback changes state in place, so comparing the serialized text before
                    // and after is how a change is detected.
                    String original = state.toString();
                    Intrinsics.checkNotNullExpressionValue(original, "toString(...)");
                    // Whatever the callback returns becomes the result of updateState.
                    invoke = block.invoke(state);
                    // Example: the first readState on a file without installationId adds one, the
                    // two strings differ, and the file is rewritten. A second readState finds the
                    // id present, the strings match, and no write happens.
                    if (write && !Intrinsics.areEqual(original, state.toString())) {
                        // state.json is not replaced until finishWrite. On any failure, failWrite
                        // discards the partial data and the previous contents stay in place.
                        FileOutputStream fileOutputStream = file.startWrite();
                        try {
                            String jSONObject = state.toString();
                            Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
                            byte[] bytes = jSONObject.getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            fileOutputStream.write(bytes);
                            file.finishWrite(fileOutputStream);
                        } catch (Throwable th2) {
                            file.failWrite(fileOutputStream);
                            throw th2;
                        }
                    }
                } catch (Throwable th) {
                    // The lock is released before the channel closes, the reverse of the order
                    // they were acquired in. An error during release is attached as suppressed to
                    // the original throwable.
                    AutoCloseableKt.closeFinally(lock, th);
                    throw th;
                }
                AutoCloseableKt.closeFinally(lock, null);
            } catch (Throwable th) {
                CloseableKt.closeFinally(channel, th);
                throw th;
            }
            CloseableKt.closeFinally(channel, null);
            // The result is returned only after both the lock and the channel are released.
            return invoke;
        } catch (Throwable th) {
            // Checked exceptions such as IOException reach the caller unwrapped, even though the
            // method declares none.
            throw sneakyThrow(th);
        }
    }

    /**
     * Bit 2 of mask marks write as omitted and resets it to false before the call.
     */
    public static Object updateState$default(PushStateStore store, Context context, boolean write, Function1 block, int mask, Object marker) {
        if ((mask & 2) != 0) {
            write = false;
        }
        return store.updateState(context, write, block);
    }

    /**
     * The callback may still change the object, but with write false nothing it does is saved.
     */
    public static <T> T updateState(Context context, Function1<? super JSONObject, ? extends T> block) {
        return updateState(context, false, block);
    }

    /**
     * Passes write true because toStateMap assigns a random installationId on first use, and
     * saving it keeps the id the same across calls and processes.
     */
    public static Map<String, Object> readState(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return updateState(context, true, state -> toStateMap(state));
    }

    /**
     * optString gives an empty string for any missing text key and optBoolean gives false for a
     * missing vendorRegistered, so the map always has all eight keys.
     */
    private static final Map toStateMap(JSONObject state) {
        try {
            Intrinsics.checkNotNullParameter(state, "state");
            // The id is generated only when the key is absent, so an id that is already stored is
            // never replaced.
            if (!state.has("installationId")) {
                state.put("installationId", UUID.randomUUID().toString());
            }
            return MapsKt.mapOf(TuplesKt.to("installationId", state.getString("installationId")), TuplesKt.to("bindingId", state.optString("bindingId")), TuplesKt.to("userId", state.optString("userId")), TuplesKt.to("cid", state.optString("cid")), TuplesKt.to("vendorRegistered", Boolean.valueOf(state.optBoolean("vendorRegistered"))), TuplesKt.to("expoToken", state.optString("expoToken")), TuplesKt.to("consent", state.optString("consent")), TuplesKt.to("pendingUnbind", state.optString("pendingUnbind")));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Read-only: write is passed as false, and mask 2 in the bridge resets it to false anyway.
     */
    public static boolean hasConsent(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return ((Boolean) updateState$default(INSTANCE, context, false, it -> isConsentAccepted((JSONObject) it), 2, null)).booleanValue();
    }

    private static final boolean isConsentAccepted(JSONObject it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Only the exact value v1:accepted counts as consent. An absent key yields an empty string
        // and therefore false.
        return Intrinsics.areEqual(it.optString("consent"), "v1:accepted");
    }

    /**
     * Example: state with userId u1 and bindingId b1 against a payload with u1 and b2 gives false.
     * A blank stored userId gives false even when the payload's userId is blank too.
     */
    public static boolean isSameBinding(JSONObject state, JSONObject payload) {
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(payload, "payload");
        String optString = state.optString("userId");
        Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
        if (StringsKt.isBlank(optString) || !Intrinsics.areEqual(state.optString("userId"), payload.optString("userId"))) {
            return false;
        }
        String optString2 = state.optString("bindingId");
        Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
        return !StringsKt.isBlank(optString2) && Intrinsics.areEqual(state.optString("bindingId"), payload.optString("bindingId"));
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is thrown unchanged and no
        // RuntimeException is ever returned. The return type only lets callers write throw
        // sneakyThrow(th).
        throw (T) thrown;
    }
}
