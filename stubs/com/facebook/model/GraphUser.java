package com.facebook.model;

/** Stands in for the Facebook SDK 3.x GraphUser (outside sign-in service). */
public interface GraphUser {
	String getId();
}
