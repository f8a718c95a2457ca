package engine;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's native engine library, which is not in the repo and is not rebuilt.
 * It records what the Java side hands the engine (messages and frames) and prints a line for each,
 * so that the start and the tests can read what reached the engine. The Robolectric shadows in
 * this package route the Java side's native methods here.
 */
public final class Engine {

    /** One message that reached the engine through NotificationCenter.sendMessageNative. */
    public static final class Sent {
        public final int msgId;
        public final Object msgData;
        public final int target;
        public final int sender;

        Sent(int msgId, Object msgData, int target, int sender) {
            this.msgId = msgId;
            this.msgData = msgData;
            this.target = target;
            this.sender = sender;
        }
    }

    /** One call of NotificationCenter.runGameLoopNative, with copies of what was packed. */
    public static final class Frame {
        public final int nTouches;
        public final float[] touches;
        public final int nAccels;
        public final float[] accels;
        public final int nKeys;
        public final int[] keys;

        Frame(int nTouches, float[] touches, int nAccels, float[] accels, int nKeys, int[] keys) {
            this.nTouches = nTouches;
            this.touches = touches.clone();
            this.nAccels = nAccels;
            this.accels = accels.clone();
            this.nKeys = nKeys;
            this.keys = keys.clone();
        }
    }

    private static final List<Sent> messages = Collections.synchronizedList(new ArrayList<Sent>());
    private static final List<Frame> frames = Collections.synchronizedList(new ArrayList<Frame>());
    private static String crashDumpPath;

    private Engine() {
    }

    static int receive(int msgId, Object msgData, int target, int sender) {
        messages.add(new Sent(msgId, msgData, target, sender));
        System.out.println("engine <- " + msgId + " " + describe(msgData));
        return 0;
    }

    static int frame(int nTouches, float[] touches, int nAccels, float[] accels, int nKeys, int[] keys) {
        frames.add(new Frame(nTouches, touches, nAccels, accels, nKeys, keys));
        if (nTouches > 0 || nKeys > 0) {
            StringBuilder line = new StringBuilder("engine <- frame touches=[");
            for (int i = 0; i < nTouches; i++) {
                line.append(i == 0 ? "" : ", ").append("(id ").append((int) touches[4 * i])
                        .append(" type ").append((int) touches[4 * i + 1])
                        .append(" at ").append(touches[4 * i + 2]).append(',').append(touches[4 * i + 3]).append(')');
            }
            line.append("] keys=[");
            for (int i = 0; i < nKeys; i++) {
                line.append(i == 0 ? "" : ", ").append("(code ").append(keys[2 * i])
                        .append(" action ").append(keys[2 * i + 1]).append(')');
            }
            line.append("] accel=");
            line.append(nAccels > 0 ? "(" + accels[0] + ", " + accels[1] + ", " + accels[2] + ")" : "none");
            System.out.println(line);
        }
        return 0;
    }

    static void setCrashDumpPath(String path) {
        crashDumpPath = path;
    }

    /** Every message the engine received, in order. */
    public static List<Sent> messages() {
        synchronized (messages) {
            return new ArrayList<Sent>(messages);
        }
    }

    /** The ids of every message the engine received, in order. */
    public static List<Integer> ids() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Sent sent : messages()) {
            ids.add(sent.msgId);
        }
        return ids;
    }

    /** The payload of the last message with this id, or null when none came. */
    public static Object last(int msgId) {
        List<Sent> all = messages();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).msgId == msgId) {
                return all.get(i).msgData;
            }
        }
        return null;
    }

    /** Every frame the engine ran, in order. */
    public static List<Frame> frames() {
        synchronized (frames) {
            return new ArrayList<Frame>(frames);
        }
    }

    public static String crashDumpPath() {
        return crashDumpPath;
    }

    static void clear() {
        messages.clear();
        frames.clear();
        crashDumpPath = null;
    }

    /** Writes out a payload's public fields, arrays and nested objects included. */
    public static String describe(Object value) {
        StringBuilder out = new StringBuilder();
        describe(value, out, 0);
        return out.toString();
    }

    private static void describe(Object value, StringBuilder out, int depth) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value.getClass().isEnum()) {
            out.append(value instanceof String ? "\"" + value + "\"" : String.valueOf(value));
            return;
        }
        if (value.getClass().isArray()) {
            out.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                out.append(i == 0 ? "" : ", ");
                describe(Array.get(value, i), out, depth + 1);
            }
            out.append(']');
            return;
        }
        out.append(value.getClass().getSimpleName()).append('{');
        if (depth < 4) {
            boolean first = true;
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getName().startsWith("__robo")) {
                    continue;
                }
                out.append(first ? "" : ", ").append(field.getName()).append('=');
                first = false;
                try {
                    describe(field.get(value), out, depth + 1);
                } catch (IllegalAccessException e) {
                    out.append('?');
                }
            }
        }
        out.append('}');
    }
}
