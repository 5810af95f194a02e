// Stand-in for the host server's API (arc.func.Cons), written from the plugin's calls; see README.
package arc.func;

public interface Cons<T>{
    void get(T t);
}
