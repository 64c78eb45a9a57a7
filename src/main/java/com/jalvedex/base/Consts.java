package com.jalvedex.base;

public class Consts {

  private Consts() {}

  /**
   * The purchaseState of a Google Play purchase: 0, 1 or 2.
   */
  public enum PurchaseState {
    PURCHASED, CANCELED, REFUNDED;

    public static PurchaseState valueOf(int index) {
      // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
      return values()[index];
    }
  }
}
