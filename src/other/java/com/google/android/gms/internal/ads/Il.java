/*
 * Declares two no-argument callbacks, B and p, for implementers.
 */
package com.google.android.gms.internal.ads;

public interface Il {
    void B();

    void p();
}
