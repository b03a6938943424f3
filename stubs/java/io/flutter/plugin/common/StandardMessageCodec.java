// Stand-in for the Flutter engine's StandardMessageCodec: the codec of method channels. Nothing is
// serialised; instead every value crossing a channel is turned into what the other side would
// decode (lists become ArrayList, maps HashMap, small integers Integer, floats Double), and a value
// of an unsupported type is rejected with IllegalArgumentException, as encoding it would be.
package io.flutter.plugin.common;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's StandardMessageCodec can be subclassed to add types through writeValue and
 * readValueOfType; this one is final, with a private constructor.
 */
public final class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  private StandardMessageCodec() {
  }

  /** Returns the value as the receiving side of a channel would see it. */
  Object transfer(Object value) {
    if (value == null || value instanceof Boolean || value instanceof String) {
      return value;
    }
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return ((Number) value).intValue();
    }
    if (value instanceof Long) {
      long number = (Long) value;
      // An integer that fits in 32 bits arrives as Integer, a larger one as Long.
      if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
        return (int) number;
      }
      return number;
    }
    if (value instanceof Float || value instanceof Double) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof BigInteger) {
      return value;
    }
    if (value instanceof CharSequence) {
      return value.toString();
    }
    if (value instanceof byte[]) {
      return ((byte[]) value).clone();
    }
    if (value instanceof int[]) {
      return ((int[]) value).clone();
    }
    if (value instanceof long[]) {
      return ((long[]) value).clone();
    }
    if (value instanceof float[]) {
      return ((float[]) value).clone();
    }
    if (value instanceof double[]) {
      return ((double[]) value).clone();
    }
    // Flutter's codec accepts only List here and rejects other collections such as a Set, while
    // this stub turns any Collection into an ArrayList.
    if (value instanceof Collection) {
      ArrayList<Object> list = new ArrayList<>();
      for (Object element : (Collection<?>) value) {
        list.add(transfer(element));
      }
      return list;
    }
    if (value instanceof Object[]) {
      ArrayList<Object> list = new ArrayList<>();
      for (Object element : (Object[]) value) {
        list.add(transfer(element));
      }
      return list;
    }
    if (value instanceof Map) {
      HashMap<Object, Object> map = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        map.put(transfer(entry.getKey()), transfer(entry.getValue()));
      }
      return map;
    }
    throw new IllegalArgumentException(
        "Unsupported value: '" + value + "' of type '" + value.getClass().getName() + "'");
  }
}
