package me.quanebex.colorprism2.photo.core;

public final class R {
  private R() {
  }
}
