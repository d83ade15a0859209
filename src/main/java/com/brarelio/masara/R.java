package com.brarelio.masara;

/** Compiled resource IDs. */
public final class R {
  private R() {}
  public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f080000; }
  public static final class drawable { private drawable() {} public static int ic_stat_note = 0x7f040018; }
  public static final class style { private style() {} public static int AppTheme = 0x7f0b0000; }
}
