package me.quanebex.colorprism2.feature.photo;

public final class R {
  private R() {
  }
}
