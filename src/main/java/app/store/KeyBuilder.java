package app.store;

/**
 * Joins the parts of a de-duplication key: the builder's text, the separator, then the last part.
 */
public final class KeyBuilder {

    public static String build(StringBuilder sb, String sep, String last) {
        return sb.append(sep).append(last).toString();
    }
}
