package com.belrorel.kisokcommons;

public final class R {
  
  private R() {
  }
}
