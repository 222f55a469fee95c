package com.android.vending.licensing;

/** Stands in for the licence library's StrictPolicy (an outside service): the policy the splash names. */
public class StrictPolicy implements Policy {
}
