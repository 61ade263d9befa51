/*
 * Checks that Event.of values compare by name and product, with a null code and the default
 * priority, and that equal events share a hash code.
 */
package app.events;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class EventTest {

    @Test
    public void eventsOfEqualFieldsAreEqual() {
        // Anonymous subclass, so this instance differs from any other ProductData made below.
        ProductData product = new ProductData() {
        };
        Event event = Event.of("radar", product);
        assertNull(event.code());
        assertEquals(Priority.DEFAULT, event.priority());

        assertEquals(Event.of("radar", product), event);
        assertEquals(Event.of("radar", product).hashCode(), event.hashCode());
        assertEquals(Event.of("radar", null), Event.of("radar", null));
        assertEquals(Event.of("radar", null).hashCode(), Event.of("radar", null).hashCode());

        assertNotEquals(Event.of("satellite", product), event);
        // A null product is compared both ways, so equals handles it on either side.
        assertNotEquals(Event.of("radar", null), event);
        assertNotEquals(event, Event.of("radar", null));
        assertNotEquals(Event.of("radar", new ProductData() {
        }), event);
    }
}
