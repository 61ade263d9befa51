package app.events;

/**
 * Product data an event may carry. Events compare it with equals and hashCode, so an
 * implementation that is a value should define both.
 */
public interface ProductData {
}
