package com.bravario.android.util.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 */

public final class BillingException extends Exception {

  /**
   * Creates a BillingException object without a message.
   */
  public BillingException() {
  }

  /**
   * Creates a BillingException object with the given message.
   *
   * @param message A message describing the error.
   */
  public BillingException(final String message) {
    // Unlike IabException, this carries only a message and no billing response code.
    super(message);
  }
}
