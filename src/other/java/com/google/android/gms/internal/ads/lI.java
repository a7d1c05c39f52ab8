/*
 * Holds one int, with a static default passed to pL.t when the class loads. A hands cL data and a
 * jL to pL.m and casts the result, B returns the default, and z reads the int. v switches on the
 * ordinal of its argument and returns (byte) 1, a UL, a new lI, an h9, the default, or an oL that
 * is created once under a class lock and cached in zzc.
 */
package com.google.android.gms.internal.ads;

import enums.EnumOrdinals;

public final class lI extends pL {
    private static volatile QL zzc;
    private static final lI zzb = new lI();
    private int zza;

    static {
        pL.t(lI.class, zzb);
    }

    public static lI A(cL data, jL registry) {
        return (lI) pL.m(zzb, data, registry);
    }

    public static lI B() {
        return zzb;
    }

    @Override // com.google.android.gms.internal.ads.pL
    public final Object v(int i, pL message) {
        switch (EnumOrdinals.ordinal(i)) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {""};
                return new UL(zzb, "", objArr);
            case 3:
                return new lI();
            case 4:
                return new h9(zzb);
            case 5:
                return zzb;
            case 6:
                QL parser = zzc;
                if (parser == null) {
                    synchronized (lI.class) {
                        parser = zzc;
                        if (parser == null) {
                            parser = new oL(zzb);
                            zzc = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }

    public final int z() {
        return zza;
    }
}
