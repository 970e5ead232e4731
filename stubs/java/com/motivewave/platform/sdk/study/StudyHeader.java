// Stand-in for the MotiveWave SDK (not the real SDK): only what the study uses.
package com.motivewave.platform.sdk.study;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a study to the host. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StudyHeader {
  String namespace();
  String id();
  String name();
  String label() default "";
  String desc() default "";
  String menu() default "";
  boolean overlay() default false;
  boolean signals() default false;
  boolean requiresBarUpdates() default false;
}
