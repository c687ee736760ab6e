package me.quanebex.colorprism2.ai;

public final class R {
  private R() {
  }
}
