package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton: stores the antenna models that are read from disk or file opening. They are 
 * referenced by their full filename.
 * 
 */
public final class PatternCache {
   private static final PatternCache INSTANCE = new PatternCache();
   
   /**
    * Keyed by full file name. A null from loadModel is cached as well, so a failing name is not
    * retried until clear() or putPattern().
    */
   private final Map cache;
   
   public static PatternCache getInstance() {return INSTANCE;}
   
   private PatternCache() {
      cache = new HashMap();
   }
   
   /**
    * The load runs while holding the lock, so concurrent callers load a given name only once.
    */
   public final synchronized AntennaModel getPattern(Settings settings, String name) {
      if (cache.containsKey(name)) {
         return (AntennaModel) cache.get(name);
      } else {
         AntennaModel result = Cli.loadModel(settings, name, true);
         cache.put(name, result);
         return result;
      }
   }
   
   public final synchronized void putPattern(String name, AntennaModel model) {
      cache.put(name, model);
   }
   
   public final synchronized void clear() {cache.clear();}
}
