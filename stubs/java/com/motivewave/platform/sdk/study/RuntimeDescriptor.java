// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.study;

/** What a study exports at runtime; the study exports nothing, so this holds nothing. */
public class RuntimeDescriptor {
}
