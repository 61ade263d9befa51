package app.events;

/** Priority of an event. */
public enum Priority {
  /** The priority of events built by Event.of. */
  DEFAULT
}
