/*
 * A single result type for tasks, tagged with a type code from Type. Each factory sets type and
 * only the public fields that type uses, leaving the rest at 0, null or false, so readers should
 * check type before reading a field. tag and type are final, while the payload fields stay public
 * and writable after creation. MESSAGE, FLAG and PAYLOAD all carry their text in message.
 */
package me.calbevel.easymark.model;

public final class TaskResult {

    public static TaskResult create(String tag) {
        return new TaskResult(tag, Type.INITIALIZED);
    }

    /**
     * Builds a COUNTED result whose count is -1, so createDefault("t").count == -1.
     */
    public static TaskResult createDefault(String tag) {
        return createWithCount(tag, -1);
    }

    public static TaskResult createWithCount(String tag, int count) {
        TaskResult result = new TaskResult(tag, Type.COUNTED);
        result.count = count;
        return result;
    }

    public static TaskResult createWithProgress(String tag, int progressCurrent, int progressTotal) {
        TaskResult result = new TaskResult(tag, Type.PROGRESSING);
        result.progressCurrent = progressCurrent;
        result.progressTotal = progressTotal;
        return result;
    }

    public static TaskResult createWithMessage(String tag, String message) {
        TaskResult result = new TaskResult(tag, Type.MESSAGE);
        result.message = message;
        return result;
    }

    public static TaskResult createWithFlag(String tag, String message, boolean enabled) {
        TaskResult result = new TaskResult(tag, Type.FLAG);
        result.message = message;
        result.enabled = enabled;
        return result;
    }

    /**
     * The payload travels in message, the same field MESSAGE uses, so only type tells the two
     * apart.
     */
    public static TaskResult createWithPayload(String tag, String message) {
        TaskResult result = new TaskResult(tag, Type.PAYLOAD);
        result.message = message;
        return result;
    }

    public static TaskResult createWithError(String tag, Exception error) {
        TaskResult result = new TaskResult(tag, Type.ERROR);
        result.error = error;
        return result;
    }

    /**
     * Private, so every instance comes from a factory and gets one of the Type codes.
     */
    private TaskResult(String tag, int type) {
        this.tag = tag;
        this.type = type;
    }

    public final String tag;
    public final int type;

    // Variables for COUNTED:
    public int count;

    // Variables for PROGRESSING:
    public int progressCurrent;
    public int progressTotal;

    // Variables for MESSAGE, FLAG AND PAYLOAD:
    public String message;

    // Variables for FLAG:
    public boolean enabled;

    // Variables for ERROR:
    public Exception error;

    /**
     * Plain int codes 1 to 7 rather than an enum; the type field holds one of them.
     */
    public static final class Type {

        public static final int INITIALIZED = 1;
        public static final int COUNTED = 2;
        public static final int PROGRESSING = 3;
        public static final int MESSAGE = 4;
        public static final int FLAG = 5;
        public static final int PAYLOAD = 6;
        public static final int ERROR = 7;

    }

}
