// Stand-in for the host server's API (arc.struct.Seq), written from the plugin's calls; see README.
package arc.struct;

import arc.func.Cons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Seq<T> implements Iterable<T>{
    /** The number of items; kept in step with every change. */
    public int size;
    private final List<T> items = new ArrayList<>();

    public Seq<T> add(T value){
        items.add(value);
        size = items.size();
        return this;
    }

    public T get(int index){
        return items.get(index);
    }

    public T first(){
        return items.get(0);
    }

    public boolean remove(T value){
        boolean removed = items.remove(value);
        size = items.size();
        return removed;
    }

    public void clear(){
        items.clear();
        size = 0;
    }

    public void each(Cons<? super T> cons){
        // Walks a copy, whereas Arc's each reads the live array.
        for(T item : new ArrayList<>(items)){
            cons.get(item);
        }
    }

    /** Iterates over a copy, so a listener may change the Seq while it is walked. */
    @Override
    public Iterator<T> iterator(){
        return new ArrayList<>(items).iterator();
    }
}
