/*
 * Saves game state to MIDP record stores and loads string tables from a bundled resource. Each
 * slot number 0 to 3 maps to one named store. save packs static fields of other classes into the
 * shared buffer as big-endian ints and shorts, after a one-byte-per-char copy of the
 * MIDlet-Version property. writeRecord then deletes the store and adds a single record. load gets
 * that record back through readRecord, which deletes the store and returns null when the version
 * prefix differs, so data from another app version is dropped instead of misread. For each slot,
 * load and save must read and write the fields in exactly the same order.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage
{
    /**
     * Big-endian decode of four bytes; masking with 0xFF stops sign extension, e.g. 00 00 01 02
     * gives 258.
     */
    private static int readInt(byte[] src, int pos)
    { return ((src[pos+0] & 0xFF) << 24) + ((src[pos+1] & 0xFF) << 16) + ((src[pos+2] & 0xFF) << 8) + (src[pos+3] & 0xFF); }
    
    /**
     * Big-endian decode of two bytes cast to a signed short, so FF FE gives -2.
     */
    private static short readShort(byte[] src, int pos)
    { return (short)(((src[pos+0] & 0xFF) << 8) + (src[pos+1] & 0xFF)); }
    
    /**
     * Returns the byte count written so callers can advance their write position by the result.
     */
    private static int writeInt(int val, byte[] dst, int pos)
    {
        dst[pos++] = (byte)((val >> 24) & 0xFF);
        dst[pos++] = (byte)((val >> 16) & 0xFF);
        dst[pos++] = (byte)((val >> 8) & 0xFF);
        dst[pos] = (byte)(val & 0xFF);
        return 4;
    }
    
    /**
     * Writes the high byte first, matching readShort.
     */
    private static int writeShort(short val, byte[] dst, int pos)
    {
        dst[pos++] = (byte)((val >> 8) & 0xFF);
        dst[pos] = (byte)(val & 0xFF);
        return 2;
    }

    /**
     * Deletes the named store and reports false only on a non-RecordStoreException failure; a
     * RecordStoreException still counts as success.
     */
    private static boolean clearStore(String storeName)
    {
        store = null;

        try
        {
            // Opening with create set to true makes sure the store exists; deleteRecordStore
            // refuses a store that is still open, so it is closed first.
            store = RecordStore.openRecordStore(storeName, true);

            if(store != null)
            {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                store = null;
            }

            return true;
        }
        catch(RecordStoreException s){ return true; }
        catch(Exception e){ return false; }
    }

    /**
     * Returns the last record of the store, or null when the store is missing, empty, unreadable
     * or from another version; in each of those cases the store is also deleted.
     */
    private static byte[] readRecord(String storeName)
    {
        byte[] result = null;
        store = null;
        // The same version string save wrote at the start of the record; its length sets how many
        // bytes are compared.
        final String version = EtchASketch.instance.getAppProperty("MIDlet-Version");

        try
        {
            // Create is false here, so a missing store throws and is handled by the catch below.
            store = RecordStore.openRecordStore(storeName, false);

            final int count = store.getNumRecords();

            if(count == 0)
            {
                store.closeRecordStore();
                clearStore(storeName);
                return null;
            }

            // Record ids are taken as 1 to count; only the last one read is kept, and writeRecord
            // leaves at most one record anyway.
            for(var i = 0 ; i < count ; i++)
                result = store.getRecord(i + 1);

            store.closeRecordStore();

            // Compares the first version.length() bytes of the record with the current version; a
            // record shorter than that throws and goes to the catch.
            if((new String(result, 0, version.length())).equals(version))
            {
                return result;
            }
            else
            {
                clearStore(storeName);
                return null;
            }
        }
        catch(Exception e)
        {
            clearStore(storeName);
            return null;
        }
    }

    /**
     * Writes the first length bytes of the shared buffer, which save must fill before calling.
     */
    private static void writeRecord(String storeName, int length)
    {
        // Clearing first leaves exactly one record in the store after addRecord.
        if(!clearStore(storeName))
            return;

        store = null;

        try
        {
            store = RecordStore.openRecordStore(storeName, true);

            // When space is too short the write is skipped, and the store stays empty because it
            // was cleared above.
            if(length > store.getSizeAvailable())
            {
                store.closeRecordStore();
                return;
            }

            store.addRecord(buffer, 0, length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            clearStore(storeName);
            return;
        }
    }

    /**
     * Unknown slot numbers do nothing; a null result from readRecord leaves the target fields at
     * their current values.
     */
    public static void load(int which)
    {
        int pos = 0;

        if(which == 0) // load system record
        {
            byte[] data;

            if((data = readRecord("SYS")) != null)
            {
                // Skips the version prefix; its char count equals its byte count because save
                // wrote one byte per char.
                pos += EtchASketch.instance.getAppProperty("MIDlet-Version").length();

                Background.savedSeed = readInt(data, pos);
            }
        }
        else if(which == 1) // load archive record
        {
            byte[] data;

            if((data = readRecord("ADAT")) != null)
            {
                pos += EtchASketch.instance.getAppProperty("MIDlet-Version").length();

                StageGame.maxLevel = readInt(data, pos);
                pos += 4;
                StageGame.savedStars = readInt(data, pos);
                pos += 4;
                StageGame.savedScore = readInt(data, pos);
                pos += 4;
                StageGame.savedLevel = readInt(data, pos);
                pos += 4;
                
                Background.tileBestTotal = readInt(data, pos);
                pos += 4;
                Background.tilePracticeLevel = readInt(data, pos);
                pos += 4;

                // 60 pairs of 8 bytes, so this record is the version plus 24 plus 480 bytes, which
                // fits the 512-byte buffer of save(1).
                for(var i = 0 ; i < 60 ; i++)
                {
                    Background.tileLevelBest[i] = readInt(data, pos);
                    pos += 4;
                    Background.savedSecond[i] = readInt(data, pos);
                    pos += 4;
                }
            }
        }
        else if(which == 2) // load current game record
        {
            byte[] data;

            if((data = readRecord("QDAT")) != null)
            {
                pos += EtchASketch.instance.getAppProperty("MIDlet-Version").length();

                Gameplay.maxReached = readInt(data, pos);
                pos += 4;
                Gameplay.checkpointLives = readInt(data, pos);
                pos += 4;
                Gameplay.checkpointScore = readInt(data, pos);
                pos += 4;
                Gameplay.checkpointLevel = readInt(data, pos);
                pos += 4;

                Background.questBestTotal = readInt(data, pos);
                pos += 4;
                Background.questPracticeLevel = readInt(data, pos);
                pos += 4;
                // Reads as many pairs as Gameplay.levelCount holds now, so the count must match
                // the value used when saving.
                for(var i = 0 ; i < Gameplay.levelCount ; i++)
                {
                    Background.questLevelBest[i] = readInt(data, pos);
                    pos += 4;
                    Background.savedLevelSecond[i] = readInt(data, pos);
                    pos += 4;
                }
            }
        }
        else if(which == 3) // load sketch record
        {
            byte[] data;

            if((data = readRecord("PDAT")) != null)
            {
                pos += EtchASketch.instance.getAppProperty("MIDlet-Version").length();

                Sketch.savedPointCount = readShort(data, pos);
                pos += 2;

                // 100 entries of 5 bytes each: x and y shorts, then one colour byte.
                for(var i = 0 ; i < 100 ; i++)
                {
                    StageGame.pathX[i] = readShort(data, pos);
                    pos += 2;
                    StageGame.pathY[i] = readShort(data, pos);
                    pos += 2;
                    Sketch.pointColors[i] = data[pos++];
                }
            }
            else
                save(3);
        }
    }

    public static void save(int which)
    {
        int pos = 0, length;

        try
        {
            if(which == 0) // save system record
            {
                // Sized for the version prefix plus one int.
                buffer = new byte[12];
                char[] chars = EtchASketch.instance.getAppProperty("MIDlet-Version").toCharArray();

                for(int i = 0 ; i < chars.length ; i++)
                    buffer[pos++] = (byte)chars[i];

                length = pos;

                // Each write returns its size, so length is also the next write position.
                length += writeInt(Background.savedSeed, buffer, length);

                writeRecord("SYS", length);
            }
            else if(which == 1) // save archive record
            {
                buffer = new byte[512];
                char[] chars = EtchASketch.instance.getAppProperty("MIDlet-Version").toCharArray();

                for(int i = 0 ; i < chars.length ; i++)
                    buffer[pos++] = (byte)chars[i];

                length = pos;

                length += writeInt(StageGame.maxLevel, buffer, length);
                length += writeInt(StageGame.savedStars, buffer, length);
                length += writeInt(StageGame.savedScore, buffer, length);
                length += writeInt(StageGame.savedLevel, buffer, length);

                length += writeInt(Background.tileBestTotal, buffer, length);
                length += writeInt(Background.tilePracticeLevel, buffer, length);

                for(var i = 0 ; i < 60 ; i++)
                {
                    length += writeInt(Background.tileLevelBest[i], buffer, length);
                    length += writeInt(Background.savedSecond[i], buffer, length);
                }
                
                writeRecord("ADAT", length);
            }
            else if(which == 2) // save current game record
            {
                // recordSize holds the version prefix, six ints and two ints per level.
                buffer = new byte[recordSize];
                char[] chars = EtchASketch.instance.getAppProperty("MIDlet-Version").toCharArray();

                for(int i = 0 ; i < chars.length ; i++)
                    buffer[pos++] = (byte)chars[i];

                length = pos;

                length += writeInt(Gameplay.maxReached, buffer, length);
                length += writeInt(Gameplay.checkpointLives, buffer, length);
                length += writeInt(Gameplay.checkpointScore, buffer, length);
                length += writeInt(Gameplay.checkpointLevel, buffer, length);

                length += writeInt(Background.questBestTotal, buffer, length);
                length += writeInt(Background.questPracticeLevel, buffer, length);
                for(var i = 0 ; i < Gameplay.levelCount ; i++)
                {
                    length += writeInt(Background.questLevelBest[i], buffer, length);
                    length += writeInt(Background.savedLevelSecond[i], buffer, length);
                }

                writeRecord("QDAT", length);
            }
            else if(which == 3) // save sketch record
            {
                // Version prefix plus 2 + 100 × 5 = 502 bytes.
                buffer = new byte[510];
                char[] chars = EtchASketch.instance.getAppProperty("MIDlet-Version").toCharArray();

                for(int i = 0 ; i < chars.length ; i++)
                    buffer[pos++] = (byte)chars[i];

                length = pos;

                length += writeShort(Sketch.savedPointCount, buffer, length);

                for(var i = 0 ; i < 100 ; i++)
                {
                    length += writeShort(StageGame.pathX[i], buffer, length);
                    length += writeShort(StageGame.pathY[i], buffer, length);
                    buffer[length++] = Sketch.pointColors[i];
                }

                writeRecord("PDAT", length);
            }
        }
        catch(Exception e){}

        // Runs even after a swallowed exception, so the buffer is never kept between calls.
        buffer = null;
    }

    /**
     * Fills list with string table id; when subset is given, indices missing from it are set to
     * null. Errors are swallowed, leaving list partly filled.
     */
    public static void loadStrings(int id, String[] list, short[] subset)
    {
        DataInputStream dis = null;
        int count = 0, maxlen = 0;
        char[] str = null;
        int[] len = null;

        System.gc();

        try
        {
            dis = new DataInputStream(EtchASketch.instance.getClass().getResourceAsStream(Assets.langResourcePath[0]));
            // The resource opens with a table of 4-byte offsets, one per table id.
            dis.skipBytes(id*4);
            final int ofs = dis.readInt();
            // id*4+4 bytes are already consumed, so this moves to absolute offset ofs.
            dis.skipBytes(ofs - id*4-4);
            count = dis.readShort();
            maxlen = dis.readShort();
            // str is sized to the longest string once and reused for each entry.
            len = new int[count];
            str = new char[maxlen];
            
            // longitudes de 7 bits, con un segundo byte si el bit alto está activo
            for(var i = 0 ; i < count ; i++)
            {
                var lengthByte = dis.readByte();

                // Example: bytes 0x85 then 0x02 give 5 | (2 << 7) = 261.
                len[i] = lengthByte & 0x7F;

                if((lengthByte & 0x80) != 0)
                    len[i] |= dis.readByte() << 7;
            }
            
            for(var i = 0 ; i < count ; i++)
            {
                for(var j = 0 ; j < len[i] ; j++)
                    str[j] = (char)(dis.readByte() & 0xFF);

                if(subset == null)
                    list[i] = new String(str, 0, len[i]);
                else
                {
                    var j = 0;
                    // Linear search of subset for index i; cost is subset.length per string.
                    while(j < subset.length && subset[j] != i)
                        ++j;
                    if(j < subset.length)
                        list[i] = new String(str, 0, len[i]);
                    else
                        list[i] = null;
                }
            }

            dis.close();
        }
        catch (Exception e){}
        
        System.gc();
    }

    public static boolean dirty = false;
    /**
     * Filled by save and read by writeRecord; null at all other times.
     */
    public static byte[] buffer; // general-purpose storage buffer
    /**
     * Shared by clearStore, readRecord and writeRecord, so those calls must not overlap.
     */
    private static RecordStore store = null; // puntero al store actual

    /**
     * Example: with levelCount 10 this is 31 + 40 + 40 + 1 = 112 bytes.
     */
    public static final int recordSize = 31 + 4 * Gameplay.levelCount + 4 * Gameplay.levelCount + 1;
}
