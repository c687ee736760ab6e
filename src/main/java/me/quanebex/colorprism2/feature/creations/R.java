package me.quanebex.colorprism2.feature.creations;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int story_woods = 0x7f0800bf;
  }
}
