package com.google.firebase.u;

import versioninfo.LibraryVersion;

public final class f {

  /** Returns the library version, or null when the library is not on the classpath. */
  public static String a() {
    // A missing class fails on first access, so the catch must wrap this read.
    try {
      return LibraryVersion.VERSION.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
