package com.dralenex.engine;

public final class R {
  private R() {}
}
