/* Stand-in for Google Play Games v2 (see PlayGames): data as the service loaded it. */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
