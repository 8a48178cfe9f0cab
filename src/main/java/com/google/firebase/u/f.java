package com.google.firebase.u;

import kotlin.KotlinVersion;

public final class f {

  /** Returns the Kotlin standard library version, or null when it is not on the classpath. */
  public static String a() {
    // A missing class fails on first access, so the catch must wrap this read.
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
