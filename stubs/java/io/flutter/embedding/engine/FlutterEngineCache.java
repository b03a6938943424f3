// Stand-in for the Flutter engine's FlutterEngineCache: a process-wide map of engines by id.
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterEngineCache {
  private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

  /**
   * A null id throws NullPointerException in this ConcurrentHashMap, while Flutter's cache keeps
   * engines in a HashMap, which accepts it.
   */
  private final Map<String, FlutterEngine> engines = new ConcurrentHashMap<>();

  private FlutterEngineCache() {
  }

  public static FlutterEngineCache getInstance() {
    return INSTANCE;
  }

  /** The engine cached under the id, or null. */
  public FlutterEngine get(String engineId) {
    return engines.get(engineId);
  }

  /** Caches the engine under the id; a null engine removes the entry. */
  public void put(String engineId, FlutterEngine engine) {
    if (engine == null) {
      engines.remove(engineId);
    } else {
      engines.put(engineId, engine);
    }
  }

  /** Test hook: empties the cache. */
  public void clear() {
    engines.clear();
  }
}
