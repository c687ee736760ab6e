package me.quanebex.colorprism2.creation.api;

public final class R {
  private R() {
  }
}
