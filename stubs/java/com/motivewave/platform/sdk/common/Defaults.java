// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.common;

/** The host's default colours and fonts; the study reads none of them. */
public class Defaults {
}
