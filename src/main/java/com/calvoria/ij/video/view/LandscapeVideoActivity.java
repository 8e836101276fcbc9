package com.calvoria.ij.video.view;

/**
 * The native reward video screen in landscape (set in the manifest); PortraitVideoActivity holds
 * the logic.
 */
public class LandscapeVideoActivity extends PortraitVideoActivity {
}
