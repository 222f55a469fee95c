package com.welvavex.mobile.android.dialogs;

/**
 * The position prompt for a photo, video or recording (request 19). The media itself (poi-media-*
 * extras) stays with the caller, which adds it to the point it gets back.
 */
public class DialogMediaPositionPrompt extends DialogPositionPrompt {
}
