/*
 * Immutable Event value holding a code, a payload, a priority and product data; Event.of builds
 * one with a null code and the default priority. The constructor rejects a null payload or
 * priority with NullPointerException, while code and productData may be null and compare equal
 * only to null. equals reads the other side through the Event accessors, so it accepts any Event
 * implementation.
 */
package app.events;

final class AutoEvent extends Event {
  private final Integer code;
  private final Object payload;
  private final Priority priority;
  private final ProductData productData;

  AutoEvent(Integer code, Object payload, Priority priority, ProductData productData) {
    this.code = code;
    if (payload == null) {
      throw new NullPointerException("Null payload");
    }
    this.payload = payload;
    if (priority == null) {
      throw new NullPointerException("Null priority");
    }
    this.priority = priority;
    this.productData = productData;
  }

  @Override
  public Integer code() {
    return code;
  }

  @Override
  public Object payload() {
    return payload;
  }

  @Override
  public Priority priority() {
    return priority;
  }

  @Override
  public ProductData productData() {
    return productData;
  }

  @Override
  public String toString() {
    return "Event{"
        + "code=" + code + ", "
        + "payload=" + payload + ", "
        + "priority=" + priority + ", "
        + "productData=" + productData
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Event) {
      Event that = (Event) o;
      return ((this.code == null) ? (that.code() == null) : this.code.equals(that.code()))
          && this.payload.equals(that.payload())
          && this.priority.equals(that.priority())
          && ((this.productData == null)
               ? (that.productData() == null)
               : this.productData.equals(that.productData()));
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XOR-ing in its hash, with a null
    // field adding 0; int overflow simply wraps.
    int h = 1;
    h *= 1000003;
    h ^= (code == null) ? 0 : this.code.hashCode();
    h *= 1000003;
    h ^= this.payload.hashCode();
    h *= 1000003;
    h ^= this.priority.hashCode();
    h *= 1000003;
    h ^= (productData == null) ? 0 : this.productData.hashCode();
    return h;
  }
}
