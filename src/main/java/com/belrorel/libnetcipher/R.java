package com.belrorel.libnetcipher;

public final class R {
  private R() {}

  public static final class raw {
    public static final int debiancacerts = 0x7f120000;

    private raw() {}
  }
}
