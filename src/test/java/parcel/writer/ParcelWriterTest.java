/*
 * Checks that startField marks each value in a Parcel with an integer key. A second ParcelWriter
 * over the same parcel, rewound to position 0, then finds each key with seekKey and leaves the
 * read position at that key's value.
 */
package parcel.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {

    @Test
    public void fieldsWrittenWithStartFieldAreFoundAgainWithSeekKey() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.startField(1);
        parcel.writeString("first");
        writer.startField(2);
        parcel.writeString("second");

        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.seekKey(1));
        assertEquals("first", parcel.readString());
        assertTrue(reader.seekKey(2));
        assertEquals("second", parcel.readString());
        // Reading has already moved past key 1, so seeking it again returns false; lookups must
        // follow the order the keys were written.
        assertFalse("keys are read in order", reader.seekKey(1));
        parcel.recycle();
    }
}
