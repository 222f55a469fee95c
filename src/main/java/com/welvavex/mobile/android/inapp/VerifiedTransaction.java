package com.welvavex.mobile.android.inapp;

/** A purchase state change whose signature was checked. */
public class VerifiedTransaction {
}
