package com.bravario.android.util.billing;

/**
 * Result of in-app billing operations.
 */

public final class IabResult {

  int responseCode;
  /** Related message describing the result. */
  public String message;

  /**
   * Default constructor, pass the response code and a related message.
   */
  public IabResult(final int response, final String message) {

    responseCode = response;
    // A null or blank message is replaced by the description alone. Otherwise the description is
    // appended, as in "msg (response: desc)".
    if (message == null || message.trim().length() == 0) {
      this.message = BillingCallback.getResponseDesc(response);
    } else {
      this.message = message + " (response: "
        + BillingCallback.getResponseDesc(response) + ")";
    }
  }

  public boolean isSuccess() {

    // Only response code 0 counts as success.
    return responseCode == 0;
  }

  public String toString() {

    return "IabResult: " + message;
  }
}
