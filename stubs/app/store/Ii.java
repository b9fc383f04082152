package app.store;

/**
 * Stand-in for the support library's built work request (shortened name, not served as a jar
 * here): holds the work spec to run.
 */
public final class Ii {
    public final ms spec;

    public Ii(ms spec) {
        this.spec = spec;
    }
}
