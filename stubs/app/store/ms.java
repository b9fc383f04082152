package app.store;

/**
 * Stand-in for the support library's work spec (shortened name, not served as a jar here): the
 * worker class to run and e, its input.
 */
public final class ms {
    public final Class<?> workerClass;
    public j8 e;

    public ms(Class<?> workerClass) {
        this.workerClass = workerClass;
    }
}
