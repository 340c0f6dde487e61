// Stand-in for Google Play services (not served with a device's Play services here): the one
// result code the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
