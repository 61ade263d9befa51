package app.events;

public interface EventHandler {

  /**
   * Handles the given event.
   *
   * @param event event to handle
   */
  void onEvent(Event event);
}
