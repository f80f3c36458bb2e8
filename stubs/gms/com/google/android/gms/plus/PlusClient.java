/*
 * Stand-in for Google Play Services' sign-in client, which is not served here: the guestbook only
 * declares a field of this type.
 */
package com.google.android.gms.plus;

public class PlusClient {
}
