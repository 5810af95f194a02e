// Stand-in for the host server's API (arc.Events), written from the plugin's calls; see README.
package arc;

import arc.func.Cons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Events{
    private static final Map<Object, List<Cons<Object>>> listeners = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> void on(Class<T> type, Cons<T> listener){
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add((Cons<Object>)listener);
    }

    public static void run(Object trigger, Runnable listener){
        listeners.computeIfAbsent(trigger, k -> new ArrayList<>()).add(e -> listener.run());
    }

    /** Fires an event object to the listeners of its class, or an enum trigger to its runners. */
    public static void fire(Object event){
        Object key = event instanceof Enum ? event : event.getClass();
        for(Cons<Object> listener : new ArrayList<>(listeners.getOrDefault(key, List.of()))){
            listener.get(event);
        }
    }

    public static void clear(){
        listeners.clear();
    }
}
