/*
 * Declares two callbacks: Q takes a ru value and c takes a Ce value.
 */
package com.google.android.gms.internal.ads;

public interface ll {
    void Q(ru value);

    void c(Ce value);
}
