package me.quanebex.colorprism2.feature.messages;

public final class R {
  private R() {
  }
}
