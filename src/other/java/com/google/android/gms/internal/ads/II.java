/*
 * Holds a string and three ints, with a static default passed to pL.t when the class loads. A and
 * B store their values directly. C and D store their argument minus two and, for 1, call xL.a and
 * throw. v switches on the ordinal of its argument and returns (byte) 1, a UL, a new II, an HI,
 * the default, or an oL that is created once under a lock and cached in zzf.
 */
package com.google.android.gms.internal.ads;

import enums.EnumOrdinals;

public final class II extends pL {
    /**
     * volatile, so a thread that reads a non-null value sees it fully constructed.
     */
    private static volatile QL zzf;
    private static final II zze = new II();
    private int zzb;
    private int zzc;
    private int zzd;
    private String zza = "";

    static {
        pL.t(II.class, zze);
    }

    public static HI z() {
        return (HI) zze.q();
    }

    public final void A(String value) {
        value.getClass();
        this.zza = value;
    }

    public final void B(int value) {
        this.zzc = value;
    }

    public final void C(int i) {
        if (i == 1) {
            xL.a();
            throw null;
        }
        // Example: C(3) stores 1.
        zzb = i - 2;
    }

    public final void D(int i) {
        if (i == 1) {
            xL.a();
            throw null;
        }
        zzd = i - 2;
    }

    @Override // com.google.android.gms.internal.ads.pL
    public final Object v(int i, pL message) {
        switch (EnumOrdinals.ordinal(i)) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", "", ""};
                return new UL(zze, "", objArr);
            case 3:
                return new II();
            case 4:
                return new HI(zze);
            case 5:
                return zze;
            case 6:
                QL parser = zzf;
                if (parser == null) {
                    synchronized (II.class) {
                        parser = zzf;
                        if (parser == null) {
                            parser = new oL(zze);
                            zzf = parser;
                        }
                    }
                }
                return parser;
            default:
                throw null;
        }
    }
}
