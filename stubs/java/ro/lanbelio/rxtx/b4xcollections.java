// Stand-in for the B4X library module b4xcollections: only field types name it.
package ro.lanbelio.rxtx;

public class b4xcollections {
}
