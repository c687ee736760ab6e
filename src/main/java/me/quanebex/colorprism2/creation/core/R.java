package me.quanebex.colorprism2.creation.core;

public final class R {
  private R() {
  }
}
