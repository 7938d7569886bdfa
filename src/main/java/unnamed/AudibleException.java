package unnamed;

/**
 * Errors raised by the player.
 */
public final class AudibleException extends Exception {

  public AudibleException() {
    super();
  }

  public AudibleException(String msg) {
    super(msg);
  }
}
