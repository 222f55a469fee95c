package com.welvavex.outdoors.gpsapp.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;

/** Short tones for recording and navigation events; silent when the sound setting is off. */
public class SoundGenerator {

	private static ToneGenerator toneGenerator;

	/** The tone for a finished lap or a reached point. */
	public static synchronized void playLapTone() {
		if (!ConfigurationManager.sound.get()) {
			return;
		}
		try {
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			}
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 300);
		} catch (RuntimeException e) {
			Debug.debugWrite("SoundGenerator: no tone: " + e.getMessage());
		}
	}
}
