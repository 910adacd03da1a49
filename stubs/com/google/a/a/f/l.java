/*
 * Stand-in for the Google HTTP client's exponential back-off (ExponentialBackOff),
 * ProGuard-renamed. The in-process Drive stand-in never fails a request for a retry to help.
 */
package com.google.a.a.f;

public class l {
}
