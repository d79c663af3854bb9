// Stand-in for the B4X DateUtils library module: only field types name it.
package b4a.example;

public class dateutils {
}
