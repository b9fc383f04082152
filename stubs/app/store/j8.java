package app.store;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the support library's background-work input data (shortened name, not served as a
 * jar here): a copy of the given map, read by key.
 */
public final class j8 {
    private static final int MAX_DATA_BYTES = 10 * 1024;

    private final Map<String, Object> values;

    public j8(Map<String, ?> values) {
        this.values = new HashMap<>(values);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    /**
     * Serialises the data. A value of a type it cannot hold, or data over the size limit, fails.
     */
    public static byte[] b(j8 data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(data.values.size());
            for (Map.Entry<String, Object> entry : data.values.entrySet()) {
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                // Only String and Integer values are written, and a null value throws. The
                // library's data also holds booleans, bytes, longs, floats, doubles, their arrays,
                // and null.
                if (value instanceof String) {
                    out.writeByte(1);
                    out.writeUTF((String) value);
                } else if (value instanceof Integer) {
                    out.writeByte(2);
                    out.writeInt((Integer) value);
                } else {
                    throw new IllegalArgumentException("Key " + entry.getKey() + " has invalid type " + value.getClass());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (bytes.size() > MAX_DATA_BYTES) {
            throw new IllegalStateException("Data cannot occupy more than " + MAX_DATA_BYTES + " bytes when serialized");
        }
        return bytes.toByteArray();
    }
}
