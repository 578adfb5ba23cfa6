/*
 * Growable array of object references with an explicit size, growing by a fixed step or by
 * doubling when full. elements and size are public; removeAt and clear null the slots they free so
 * dropped objects can be collected.
 */
package app.game;

public final class ObjectList {
    public Object[] elements;
    public int size;
    /**
     * Slots added per growth; 0 or less means doubling.
     */
    public int growth;

    private ObjectList(int capacity, int growthStep) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        } else {
            this.elements = new Object[capacity];
            this.growth = growthStep;
        }
    }

    /**
     * A negative capacity throws IllegalArgumentException.
     */
    public ObjectList(int capacity) {
        this(capacity, 0);
    }

    public ObjectList() {
        this(10);
    }

    public final void trimToSize() {
        int length = this.elements.length;
        if (this.size < length) {
            Object[] old = this.elements;
            this.elements = new Object[this.size];
            System.arraycopy(old, 0, this.elements, 0, this.size);
        }

    }

    /**
     * Example: capacity 10 becomes 20 with growth 0, or 15 with growth 5. A capacity-0 list
     * doubles to 0, so minCapacity 1 is used instead.
     */
    private void ensureCapacity(int minCapacity) {
        int length = this.elements.length;
        Object[] old = this.elements;
        int newCapacity;
        if ((newCapacity = this.growth > 0 ? length + this.growth : length * 2) < minCapacity) {
            newCapacity = minCapacity;
        }

        this.elements = new Object[newCapacity];
        System.arraycopy(old, 0, this.elements, 0, this.size);
    }

    public final Object get(int index) {
        // A negative index passes this check; the array's exception is then replaced by one naming
        // the index.
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size);
        } else {
            try {
                return this.elements[index];
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new ArrayIndexOutOfBoundsException(index + " < 0");
            }
        }
    }

    public final Object first() {
        if (this.size == 0) {
            throw new ArrayIndexOutOfBoundsException("Element not found");
        } else {
            return this.elements[0];
        }
    }

    /**
     * Shifts later elements one slot left; removing index 1 of size 4 moves two elements.
     */
    public final void removeAt(int index) {
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size);
        } else if (index < 0) {
            throw new ArrayIndexOutOfBoundsException(index);
        } else {
            int moved;
            if ((moved = this.size - index - 1) > 0) {
                System.arraycopy(this.elements, index + 1, this.elements, index, moved);
            }

            this.size--;
            this.elements[this.size] = null;
        }
    }

    public final void add(Object element) {
        // Copies the array only when it is full.
        if (this.size + 1 > this.elements.length) {
            this.ensureCapacity(this.size + 1);
        }

        this.elements[this.size++] = element;
    }

    public final void addAll(ObjectList other) {
        for (int index = 0; index < other.size; ++index) {
            this.add(other.get(index));
        }

    }

    public final void clear() {
        for (int index = 0; index < this.size; ++index) {
            this.elements[index] = null;
        }

        this.size = 0;
    }
}
