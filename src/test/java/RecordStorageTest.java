/*
 * Saves tile-mode records twice and checks that the store ADAT holds one record, whose load
 * restores the second save's values. It then checks that adding a second record with another
 * version string makes load keep maxLevel at 0 and delete the store.
 */
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RecordStorageTest
{
    @Test
    public void eachSaveReplacesTheRecordAndAnotherVersionsRecordIsDropped() throws Exception
    {
        Phone.start();
        StageGame.maxLevel = 11;
        RecordStorage.save(1);
        StageGame.maxLevel = 12;
        StageGame.savedLevel = 7;
        Background.tileLevelBest[59] = 4321;
        RecordStorage.save(1);
        RecordStore store = RecordStore.openRecordStore("ADAT", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        StageGame.maxLevel = StageGame.savedLevel = Background.tileLevelBest[59] = 0;
        RecordStorage.load(1);
        assertEquals(12, StageGame.maxLevel);
        assertEquals(7, StageGame.savedLevel);
        assertEquals(4321, Background.tileLevelBest[59]);

        store = RecordStore.openRecordStore("ADAT", false);
        // A record whose leading text is a version other than the running one.
        byte[] old = "0.9.0\0\0\0\5".getBytes("ISO-8859-1");
        store.addRecord(old, 0, old.length);
        store.closeRecordStore();
        StageGame.maxLevel = 0;
        RecordStorage.load(1);
        assertEquals(0, StageGame.maxLevel);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, so null also passes.
        assertFalse(stores != null && Arrays.asList(stores).contains("ADAT"));
    }
}
