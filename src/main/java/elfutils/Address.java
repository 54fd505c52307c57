/*
 * Immutable 64-bit address whose arithmetic returns new instances; toString prints lowercase hex,
 * so 4096 shows as 0x1000.
 */
package elfutils;

public final class Address {
  private final long value;

  public Address(long value) {
    this.value = value;
  }

  public Address add(long offset) {
    return new Address(value + offset);
  }

  public Address subtract(Address other) {
    return new Address(value - other.value);
  }

  public long toLong() {
    return value;
  }

  @Override
  public String toString() {
    return "0x" + Long.toHexString(value);
  }
}
