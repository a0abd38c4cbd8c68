/*
 * Reads, writes and reloads a ScoreTable record through MicroEmulator's RecordStore. It checks the
 * header, the entries, the score range and how a full table trims itself on load.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoreTableTest {

    private static String header(ScoreTable t) {
        return t.name + " " + t.version + " " + t.score + " " + t.note;
    }

    @Test
    public void aRecordIsReadWrittenAndReadBack() throws Exception {
        Emulator.start();
        // The fields are NUL-separated: the header is scores, 1.2, 42, best, then entries of
        // score, name and note, (-5, ann, d1) and (120, bob, d2), so min is -5 and max is 120.
        byte[] bytes = "scores\0001.2\00042\000best\000-5\000ann\000d1\000120\000bob\000d2\000".getBytes("UTF-8");
        RecordStore store = RecordStore.openRecordStore("scores", true);
        int id = store.addRecord(bytes, 0, bytes.length);
        ScoreTable table = new ScoreTable();
        table.load(store.getRecord(id), store.getRecordSize(id));
        assertEquals("scores 1.2 42 best", header(table));
        assertEquals(2, table.entries.size());
        assertEquals(120, table.maxScore);
        assertEquals(-5, table.minScore);
        // a buffer longer than the record is read as far as the record goes
        byte[] padded = new byte[bytes.length + 8];
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        // The length argument bounds the read, not the array size, so the eight trailing zero
        // bytes add no entry.
        table.load(padded, bytes.length);
        assertEquals(2, table.entries.size());

        table.entries.addElement(new String[] {"300", "cat", "d3"});
        byte[] written = table.toBytes();
        store.setRecord(id, written, 0, written.length);
        ScoreTable back = new ScoreTable();
        back.load(store.getRecord(id), store.getRecordSize(id));
        store.closeRecordStore();
        assertEquals("scores 1.2 42 best", header(back));
        assertEquals(3, back.entries.size());
        assertEquals("bob", ((String[])back.entries.elementAt(1))[1]);
        assertEquals("d3", ((String[])back.entries.elementAt(2))[2]);
        assertEquals(300, back.maxScore);

        // a full table drops its oldest entry on load, leaving room for one more
        for (int i = back.entries.size(); i < back.maxEntries; i++) {
            back.entries.addElement(new String[] {"" + i, "p" + i, "d"});
        }
        written = back.toBytes();
        back.load(written, written.length);
        assertEquals(back.maxEntries - 1, back.entries.size());
        assertEquals("bob", ((String[])back.entries.elementAt(0))[1]);
    }
}
