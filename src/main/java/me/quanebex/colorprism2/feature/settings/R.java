package me.quanebex.colorprism2.feature.settings;

public final class R {
  private R() {
  }
}
