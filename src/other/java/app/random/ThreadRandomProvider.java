/*
 * Returns the Random held in an IndexedThreadLocal, cast from whatever get yields; RandomSource
 * picks this provider below SDK 34.
 */
package app.random;

import threading.IndexedThreadLocal;

import java.util.Random;

public final class ThreadRandomProvider extends RandomProvider {
    public final IndexedThreadLocal threadLocal = new IndexedThreadLocal(2);

    @Override // app.random.RandomProvider
    public final Random getRandom() {
        Object obj = this.threadLocal.get();
        return (Random) obj;
    }
}
