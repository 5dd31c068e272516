package tordarex.sampl;

/**
 * A data key or value of several items, each a Double or a String.
 */
public final class Tuple {

    private final Object[] items;

    public Tuple(Object[] items) {
        this.items = items;
    }

    public Object get(int i) {
        return items[i];
    }

    public int size() {
        return items.length;
    }
}
