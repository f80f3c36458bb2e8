/*
 * Stand-in for Google Play Services' connection result, which is not served here: the guestbook
 * only declares a field of this type.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
