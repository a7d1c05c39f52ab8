// Stand-in for a library's pair of values (not shipped with this app): u and v, as
// DispatchHandler.onAlternativeBillingSelected reads them.
package com.google.android.gms.internal.ads

class le(val u: Any?, val v: Any?)
