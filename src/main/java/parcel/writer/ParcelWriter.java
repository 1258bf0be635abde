/*
 * Reads and writes keyed fields in a Parcel. Each field is a header of a length int and a key int,
 * followed by its content. startField writes a header and back-fills the previous field's length,
 * while seekKey walks headers forward from readPos inside the range from startPos to endPos,
 * skipping bodies by their length. createIndented builds a child over the same parcel with a
 * deeper prefix and the same base maps.
 */
package parcel.writer;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelWriter extends ParcelWriterBase {

    public final String prefix;
    public final Parcel parcel;
    public final int startPos;
    public final int endPos;

    /**
     * Parcel offset of the next header to read. It starts at startPos.
     */
    public int readPos;

    /**
     * Maps each key to the position of its length placeholder.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * Holds -1 until the first field is started.
     */
    public int lastHeaderKey = -1;

    /*
        Avoids deserialization when seeking forward

        -1 indicates that we havent yet read the next key
     */
    public int nextKey = -1;

    public ParcelWriter(Parcel parcel) {
        this(
                parcel,
                parcel.dataPosition(),
                parcel.dataSize(),
                "",
                new ArrayMap(),
                new ArrayMap(),
                new ArrayMap()
        );
    }


    public ParcelWriter(
            Parcel parcel,
            int startPos,
            int endPos,
            String prefix,
            ArrayMap first,
            ArrayMap second,
            ArrayMap third
    ) {
        super(first, second, third);
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;
        this.readPos = startPos;
        this.prefix = prefix;
    }

    @Override
    public ParcelWriter createIndented() {
        int startPos = parcel.dataPosition();
        // The child starts at the parcel's current position. It ends at the parent's end if the
        // parent has not read anything yet, and otherwise at the parent's readPos.
        int endPos = this.readPos == this.startPos ? this.endPos : this.readPos;
        return new ParcelWriter(parcel, startPos, endPos, prefix + "  ", all, second, third);
    }

    @Override
    public boolean seekKey(int key) {
        while (readPos < endPos) {
            if (nextKey == key) return true;
            // Keys are compared as decimal strings. For example, with nextKey 3 and key 12, "3"
            // sorts after "12", so the search stops. With nextKey 10 and key 9, "10" sorts before
            // "9", so the search continues. The initial -1 sorts before any non-negative key.
            if (String.valueOf(nextKey).compareTo(String.valueOf(key)) > 0) return false;
            int newReadPos = readPos;
            parcel.setDataPosition(newReadPos);
            int len = parcel.readInt();
            nextKey = parcel.readInt();
            // The stored length counts from the start of the header, so readPos plus len lands on
            // the next header.
            readPos = newReadPos + len;
        }
        // After reaching endPos, the result is true only if the last header read carries the key.
        return nextKey == key;
    }


    /*
        Writes a length placeholder at the location the key it was before.
        The length value will then be reset when the next key is written.

        This strategy keeps length declarations ahead of their content,
        without having to buffer any data.
     */
    @Override
    public void startField(int key) {
        // For example, a header at offset 100 whose content ends at 140 gets 40 written at 100,
        // and then the write position is restored to 140.
        if (lastHeaderKey >= 0) {
            int lastLengthPos = offsets.get(lastHeaderKey);
            int pos = parcel.dataPosition();
            parcel.setDataPosition(lastLengthPos);
            parcel.writeInt(pos - lastLengthPos);
            parcel.setDataPosition(pos);
        }
        lastHeaderKey = key;
        // Offsets are keyed by key, so starting the same key again overwrites its earlier
        // position.
        offsets.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }

}
