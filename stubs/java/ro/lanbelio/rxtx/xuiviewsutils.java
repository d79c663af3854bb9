// Stand-in for the B4X library module xuiviewsutils: only field types name it.
package ro.lanbelio.rxtx;

public class xuiviewsutils {
}
