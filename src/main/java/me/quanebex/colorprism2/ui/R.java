package me.quanebex.colorprism2.ui;

public final class R {
  private R() {
  }

  public static final class font {
    private font() {
    }

    public static int lxgw_wenkai_regular = 0x7f090000;

    public static int oppo_sans_4 = 0x7f090001;
  }

  public static final class raw {
    private raw() {
    }

    public static int oppo_sans_4_license = 0x7f100000;
  }
}
