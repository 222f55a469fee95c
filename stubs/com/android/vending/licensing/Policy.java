package com.android.vending.licensing;

/** Stands in for the licence library's Policy (an outside service): only its answer codes. */
public interface Policy {

	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;
}
