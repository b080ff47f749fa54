package com.syvora.godotplugins;

public final class R {
  private R() {}
}
