/*
 * Keeps the three ArrayMaps given at construction by reference, not copied, so a subclass and the
 * writers its createIndented returns can share the same maps.
 */
package parcel.writer;

import androidx.collection.ArrayMap;

/*
    Keyed field writer/reader over a Parcel: startField writes a field's header,
    seekKey moves a reader to a field's content.
 */
public abstract class ParcelWriterBase {

    public final ArrayMap all;
    public final ArrayMap second;
    public final ArrayMap third;

    public ParcelWriterBase(ArrayMap all, ArrayMap second, ArrayMap third) {
        this.all = all;
        this.second = second;
        this.third = third;
    }

    public abstract ParcelWriterBase createIndented();

    public abstract boolean seekKey(int key);

    public abstract void startField(int key);
}
