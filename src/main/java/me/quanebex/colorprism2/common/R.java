package me.quanebex.colorprism2.common;

public final class R {
  private R() {
  }
}
