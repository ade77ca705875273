// Stand-in for Google Play services: its client only talks to the Play services app on a
// device, which no machine here has. Written from this code's callers, not from the library.
package com.google.android.gms.common.api;

/** Names an API that a {@link GoogleApiClient} is built for (here only LocationServices.API). */
public final class Api {
}
