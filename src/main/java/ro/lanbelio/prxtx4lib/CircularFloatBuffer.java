package ro.lanbelio.prxtx4lib;

/**
 * Fixed-size ring. Equal pointers mean empty, and when the ring is full, add overwrites the oldest
 * value by moving readPointer ahead.
 */
public class CircularFloatBuffer {
    private final  int size;
    private final float[] buffer;
    private int writePointer = 0;
    private int readPointer = 0;

    /**
     * Wraps an index modulo size, e.g. size 4, ptr 3, num 1 gives 0.
     */
    private int incPointer(int ptr, int num){
        return (ptr + num) % size;
    }

    public void add(float element){
        buffer[writePointer] = element;

        writePointer = incPointer(writePointer,1);

        // Equal pointers also mean empty, so readPointer is pushed ahead and read() can return at
        // most size-1 values in a row.
        if (writePointer == readPointer){
            // move read pointer to next element
            // this one will be overwritten by next add
            readPointer = incPointer(readPointer,1);
        }
    }
    public void addSamples(float[] elements) {
        // Widening to double and narrowing back to float leaves each value unchanged.
        for (double element :
                elements) {
            add((float) element);
        }
    }

    /**
     *
     * @return next float from the buffer that's not yet been read
     */
    public float read(){
        if (readPointer == writePointer){  // attempting to read past the write pointer
            throw new IndexOutOfBoundsException("Attempt to read past write pointer");
        }

        float val = buffer[readPointer];
        readPointer = incPointer(readPointer,1);
        return val;
    }

    /*
        Gets how much capacity is left in the buffer before overwriting old values
     */
    public int getCapacity(){
        return size - getStoredSize();
    }

    /**
     * With size 8, readPointer 6 and writePointer 2, the count is 2 + (8 - 6) = 4.
     */
    public int getStoredSize(){
        int storedSize = 0;
        if (writePointer >= readPointer){
            storedSize = writePointer - readPointer;
        }
        else{
            storedSize = writePointer + (size-readPointer);
        }

        // A full ring holds size-1 values.
        return storedSize;

    }

    /**
     * Returns a copy of the internal buffer from the readPointer to the writePointer
     * @return copy of internal buffer
     */
    public float[] getBufferCopy(){
        // Copies oldest to newest, starting at readPointer, and does not move readPointer.
        int length = getStoredSize();
        float[] copy = new float[length];

        for (int i = 0; i < length; i++) {
            int index = (readPointer + i) % size;
            copy[i] = buffer[index];
        }

        return copy;
    }

    /**
     * gets samples from first to last
     * @param size how many samples to read
     * @throws java.lang.IllegalArgumentException if size > {@link #getStoredSize()}
     * @return new buffer with samples
     */
    public float[] getSamples(final int size) {
        // Returns the newest size values, oldest first, ending just before writePointer;
        // readPointer is not changed. The parameter shadows the field, hence this.size. For
        // example, with field size 8, writePointer 2 and a request of 3: start = (2 - 3 + 8) % 8 =
        // 7, giving indexes 7, 0, 1.
        if (size > getStoredSize()) {
            throw new java.lang.IllegalArgumentException("Requested size exceeds available data!");
        }

        float[] result = new float[size];

        // Calculăm punctul de start
        int startPoint = (writePointer >= size) ? writePointer - size : (writePointer - size + this.size) % this.size;

        for (int i = 0; i < size; i++) {
            result[i] = buffer[(startPoint + i) % this.size];
        }

        return result;
    }
    /**
     * Creates a buffer with a given size
     * @param size size of the buffer
     */
    public CircularFloatBuffer(int size) {
        // size must be at least 1. With 0, the first add fails; a negative value fails here.
        this.size = size;
        buffer = new float[size];
    }

}
