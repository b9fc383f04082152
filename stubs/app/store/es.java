package app.store;

import android.content.Context;

/**
 * Stand-in for the support library's work scheduler (shortened name, not served as a jar here).
 * k() runs the request's worker, built from the app context and the request's input, on a
 * background thread.
 */
public final class es {
    private final Context context;

    private es(Context context) {
        this.context = context;
    }

    public static es R(Context context) {
        return new es(context.getApplicationContext());
    }

    public void k(Ii request) {
        try {
            // The worker starts at once on a new thread, and a worker that cannot be built throws
            // here; the library's scheduler queues the request instead.
            Runnable worker = (Runnable) request.spec.workerClass
                    .getConstructor(Context.class, j8.class)
                    .newInstance(context, request.spec.e);
            new Thread(worker).start();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create worker " + request.spec.workerClass, e);
        }
    }
}
