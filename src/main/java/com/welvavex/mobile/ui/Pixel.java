package com.welvavex.mobile.ui;

/** A point in pixels. */
public class Pixel {

	public int x;
	public int y;

	public Pixel(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
