// Stand-in for Firebase's task (its push service can't be had here): only what the app calls.
package com.google.android.gms.tasks;

/** A finished task: its listeners get the result at once. */
public final class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Calls the listener at once on the calling thread, whereas Firebase posts it to the main
        // thread.
        listener.onSuccess(result);
        return this;
    }
}
