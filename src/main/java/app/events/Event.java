package app.events;

public abstract class Event {

  /**
   * Creates an event with no code and default priority.
   * @param payload object to pass
   * @param productData product data, may be null
   * @return event instance
   */
  public static Event of(Object payload, ProductData productData) {
    // Events built here always have a null code, so equality rests on payload, priority and
    // productData.
    return new AutoEvent(null, payload, Priority.DEFAULT, productData);
  }

  /** Optional event code. */
  public abstract Integer code();

  /** Event payload. */
  public abstract Object payload();

  /** Optional product data. */
  public abstract ProductData productData();

  /** Event priority. */
  public abstract Priority priority();
}
