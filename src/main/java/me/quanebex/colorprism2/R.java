package me.quanebex.colorprism2;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int launcher_background = 0x7f06003c;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 0x7f0800ae;

    public static int ic_launcher_monochrome = 0x7f0800af;

    public static int lightdrop_invite = 0x7f0800b0;

    public static int story_dog = 0x7f0800be;

    public static int story_woods = 0x7f0800bf;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f11001e;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_ColorPrism = 0x7f12012e;
  }
}
