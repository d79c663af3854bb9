// Stand-in for the B4X library module httputils2service: only field types name it.
package ro.lanbelio.rxtx;

public class httputils2service {
}
