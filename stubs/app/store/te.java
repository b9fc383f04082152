package app.store;

/**
 * Stand-in for the support library's one-time work request builder (shortened name, not served as
 * a jar here). Field c is the work spec being built.
 */
public final class te {
    public ms c;

    public te(Class<?> workerClass) {
        this.c = new ms(workerClass);
    }

    public te c() {
        return this;
    }

    public Ii a() {
        return new Ii(c);
    }
}
