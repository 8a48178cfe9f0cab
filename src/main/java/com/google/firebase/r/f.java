package com.google.firebase.r;

/**
 * Interface that provides heartbeat codes.
 */
public interface f {
  /** HeartBeat Codes. */
  public enum a_2 {
    /**
     * COMBINED's code 3 is SDK's 1 plus GLOBAL's 2; c() returns these numbers.
     */
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    private final int s;

    private a_2(int value) {
      this.s = value;
    }

    public int c() {
      return this.s;
    }
  }

  /**
   * Returns heartbeat code for a given heartbeat tag.
   *
   * @param tag for which heartbeat code needs to be computed.
   */
  a_2 a(String tag);
}
