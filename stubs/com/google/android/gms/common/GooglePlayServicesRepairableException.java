package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception of the same name (the served client needs Google
 * Play services on the device, which no host here has). The advertising ID stand-in never throws it.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
