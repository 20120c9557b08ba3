package com.bravario.android.util.billing;

/**
 * Exception thrown when something went wrong with in-app billing. An
 * Exception object with this type will be thrown when in-app billing error has
 * occurred.
 */

public final class IabException extends Exception {

  /**
   * Holds the response code and the composed message. The exception's own message is taken from
   * result.message.
   */
  public IabResult result;

  /**
   * The private constructors make every instance start from a response code wrapped in an
   * IabResult.
   */
  private IabException(final IabResult result) {

    this(result, null);
  }

  /**
   * Creates an IAB exception with the given message.
   *
   * @param response The response code returned from the in-app
   *                 billing service.
   */
  public IabException(final int response, final String message) {

    this(new IabResult(response, message));
  }

  private IabException(final IabResult result, final Exception cause) {

    // result.message already includes the response description, so getMessage reports it too.
    super(result.message, cause);
    this.result = result;
  }

  /**
   * Creates an IAB exception with the given message and causing exception.
   * 
   * @param response
   *            The response code returned from the in-app
   *            billing service.
   * @param message
   *            The error message.
   * @param cause
   *            The exception which caused the error.
   */
  public IabException(final int response, final String message,
    final Exception cause) {

    this(new IabResult(response, message), cause);
  }
}
