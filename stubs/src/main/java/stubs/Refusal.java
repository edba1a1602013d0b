/*
 * Part of the stand-in for the command center server (tests and examples only; not part of the
 * library). A request that the stand-in refuses: the HTTP status and the plain-text message that
 * the reply carries.
 */
package stubs;

class Refusal extends RuntimeException {
  private static final long serialVersionUID = 1L;

  final int status;

  Refusal(int status, String message) {
    super(message);
    this.status = status;
  }
}
