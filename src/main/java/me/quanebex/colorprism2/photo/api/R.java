package me.quanebex.colorprism2.photo.api;

public final class R {
  private R() {
  }
}
