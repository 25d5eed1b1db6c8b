/*
 * Packs many small logical records into fewer underlying records ("blocks") of a
 * CachedRecordStore, recordsPerBlock to a block, and keeps the block size, list type and logical
 * record count in catalogue bytes 6, 7 and 8 to 11. A logical id maps to a block index and an
 * offset; one block at a time is held in a RecordList buffer, and changing it marks it dirty, so
 * that loading another block or calling flush writes it back first. A block too large for its
 * underlying record is split into a chain of continuation records, each starting with a tag, a
 * marker and the id of the next, and is joined back together on load. When loading reads no
 * records from the catalogue, the store runs in raw mode with one logical record per underlying
 * record, handing the work to the superclass. Enumeration filters ids and sorts them by insertion
 * into partitions followed by a merge.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;

/**
 * load, store, add, remove, getNumRecords and getNextRecordID each first test recordsPerBlock == 1
 * and, if it holds, hand the work to the superclass or to plain record reads.
 */
public class ChunkedRecordStore extends CachedRecordStore implements RecordSource {

    /**
     * Index of the block held in blockBuffer
     */
    private int currentBlock;

    /**
     * Buffer the Records in the current block
     */
    private RecordList blockBuffer;

    /**
     * Current number of records per block
     */
    private int recordsPerBlock;

    /**
     * Number of Records managed
     */
    private int numRecords;
    /**
     * Set when the buffered block differs from what is stored; flush writes the block only while
     * this is set, then clears it.
     */
    private boolean blockDirty;

    /**
     * List of continuation blocks, required in order to find them to load/delete.
     */
    private Vector continuations = new Vector();

    /**
     * Template for the head of a split or continuation record: bytes 0 to 2 are the tag, byte 3 a
     * marker ('0' on a first block, 'n' on a continuation) and bytes 4 to 7 the big-endian id of
     * the next link, zero on the last link.
     */
    private static final byte[] blockHeader = { 0x7f,'c','b',  0,0,0,0,0 };

    /**
     * Eight bytes, the length of the head; loadBlock only inspects records at least this long for
     * a tag.
     */
    private static int headerSize = blockHeader.length;

    /**
     * Only these leading bytes are compared when deciding whether a record starts with a head.
     */
    private static int tagLength = 3;

    /**
     * The list type, the definition index of the store's items, kept in byte 7 of the catalogue;
     * -1 until read from the store.
     */
    private byte listType;
    
    /**
     * Ten per block is a default that loadStore replaces with the catalogue value, or with 1 for
     * raw mode.
     */
    public ChunkedRecordStore (PlatformHost platform, String name, byte listType) {
        super (platform, name);
        this.recordsPerBlock = 10;
        this.listType = listType;
    }

    /** A new open store of the same type, for a copy of this one */
    public final ChunkedRecordStore createCopy(String name) throws Exception {
        // The copy takes this store's list type and is opened with the same serializer.
        ChunkedRecordStore copy = new ChunkedRecordStore(platform, name, listType);
        copy.open(getSerializer());
        return copy;
    }

    /**
     * The serializer must be a DefinitionSerializer or the cast fails; it is told which definition
     * this store's items use.
     */
    private void selectListType() throws Exception {
        ((DefinitionSerializer) getSerializer()).selectDefinition(listType);
    }

    /**
     * Drops the buffered block without writing it, so unflushed block changes are lost.
     */
    protected final void reset() {
        this.currentBlock = -1;
        this.blockBuffer = null;
        this.blockDirty = false;
        this.dirty = false;
        this.numRecords = 0;
        super.reset();
    }
    
    /**
     * Padded size in bytes of a new block or continuation record; a value of 0 makes flush write
     * an existing block as it is, without splitting.
     */
    protected int getBlockSize() {
        return 100;
    }

    /** Called when the store is bootstrapped into existence */
    protected int createNewStore() throws Exception {
        int n = super.createNewStore();
        // Byte 6 holds the records per block and byte 7 the list type; loadStore reads both back.
        data[6] = (byte)this.recordsPerBlock;
        data[7] = listType;
        selectListType();
        this.dirty = true; // so it is saved
        return n;
    }

    /** Called when the catalogue is loaded */
    protected int loadStore() throws Exception {
        int recordsRead = super.loadStore();
        if (recordsRead == 0) {
            // Nothing read from the catalogue means raw storage, each logical record in its own
            // underlying record.
            this.recordsPerBlock = 1; // raw storage
        }
        else {
            int block = data[6];
            // A zero in byte 6 means no count was stored, so the default is written in and kept.
            if (block == 0) {
                data[6] = (byte)this.recordsPerBlock;
            }
            else {
                this.recordsPerBlock = block;
            }
            // Bytes 8 to 11 hold the logical record count that flush writes back.
            this.numRecords = (int)LicenceManager.readLong(data, 8, 4);
            // Only a store built with list type -1 takes its type from byte 7; any other given
            // type wins over the catalogue.
            if (listType == -1) {
                listType = data[7];
            }
        }
        selectListType();
        return recordsRead;
    }

    public final void flush() throws RecordStoreException {
        if (this.blockBuffer != null && this.blockDirty) {
            byte[] block = this.blockBuffer.toByteArray();
            int realSize = block.length;
            int desiredSize = getBlockSize();
            int blockId = this.currentBlock + this.baseId;
            // A block whose id equals the underlying store's next id is not stored yet, so it is
            // added, zero-padded to the block size; e.g. with baseId 1, block 3 is new when the
            // next id is 4. The padding leaves room to grow before writeBlock has to split it.
            if (blockId == super.getNextRecordID()) { // 1st of Block
                if (desiredSize > realSize) {
                    byte[] copy = block;
                    block = new byte[desiredSize];
                    System.arraycopy (copy, 0, block, 0, realSize);
                }
                super.addRecordData (block, 0, block.length);
            } else if (desiredSize == 0) {
                super.writeRecord (blockId, block, 0, block.length);
            } else {
                // Existing blocks go through writeBlock at level 0, which keeps the record size
                // and moves overflow into continuations.
                writeBlock (blockId, block, 0);
            }
            this.blockDirty = false;
        }

        if (this.dirty) {
            // The count is written into bytes 8 to 11 only while the catalogue is dirty, which add
            // and remove both set.
            LicenceManager.writeLong(this.numRecords, this.data, 8, 4);
        }

        super.flush();
    }

    /**
     * Writes block into the existing record blockId without changing its size; level is the
     * position in the chain, 0 for the block itself, and continuations.elementAt(level) holds the
     * id of the record that follows this one.
     */
    private void writeBlock (int blockId, byte[] block, int level) throws RecordStoreException {
        int availableSize = super.getRecordSize(blockId);
        int thisSize = block.length;
        boolean delete = false;
        int headerLength = level != 0 ? headerSize : 0;
        // Level 0 data needs no head, so a first block that fits is stored bare; deeper levels
        // must also fit the eight head bytes.
        if (thisSize+headerLength <= availableSize) {
            byte[] copy = block;
            // The data is padded to the record's current size, so the record keeps that size.
            block = new byte[availableSize];
            int writeOffset = 0;
            if (level != 0) {
                for (int i=0; i<tagLength; i++)
                    block[i] = blockHeader[i];
                // level is never 0 in this branch, so the marker written here is always 'n'.
                block[tagLength] = level==0 ? (byte)'0' : (byte)'n';
                writeOffset = headerSize;
            }
            System.arraycopy (copy, 0, block, writeOffset, thisSize);
            // The data now ends in this record, so every continuation from this level on is
            // deleted after the write.
            delete = true;
        } else {
            try {
                // Example: a 150-byte level-0 block in a 100-byte record keeps 92 bytes here after
                // the eight-byte head and passes the other 58 on.
                int chunkSize = availableSize - headerSize;
                int newSize = thisSize - chunkSize;
                byte[] newBlock = new byte[newSize];
                System.arraycopy (block, chunkSize, newBlock, 0, newBlock.length);
                int continuationId;
                // An existing continuation at this level is rewritten recursively, so a chain is
                // reused as the block shrinks or grows.
                if (this.continuations.size() > level) {
                    continuationId = ((Integer)this.continuations.elementAt(level)).intValue();
                    writeBlock (continuationId, newBlock, level+1);
                } else {
                    // A new link is sized to its data plus head but at least the block size; in
                    // the example above max(66, 100) = 100 bytes, with zero in its id bytes as the
                    // last link.
                    int size = newBlock.length + headerSize;
                    int desiredSize = getBlockSize();
                    if (size < desiredSize)
                        size = desiredSize;
                    byte[] continuation = new byte[size];
                    for (int i=0; i<tagLength; i++)
                        continuation[i] = blockHeader[i];
                    continuation[tagLength] = 'n';
                    System.arraycopy (newBlock, 0, continuation, headerSize, newBlock.length);
                    continuationId = super.addRecordData (continuation, 0, continuation.length);
                    // Recursion only goes deeper when the list has more than level entries, so
                    // here it holds exactly level entries and the new id lands at index level.
                    this.continuations.addElement (new Integer(continuationId));
                }

                byte[] extend = new byte[availableSize];

                // Continuation id, big-endian
                byte[] isByte = new byte[4];
                // Encodes continuationId most significant byte first; id 258 becomes 0, 0, 1, 2.
                for (int i=3; i>=0; i--) {
                    isByte[i] = (byte)continuationId;
                    continuationId >>>= 8;
                }

                // Head of this record: the tag, marker '0' for the first block or 'n' for a link,
                // then the id just encoded; the first chunkSize data bytes follow.
                for (int i=0, max=blockHeader.length; i<max; i++) {
                    if (i < tagLength)
                        extend[i] = blockHeader[i];
                    else if (i == tagLength)
                        extend[i] = level==0 ? (byte)'0' : (byte)'n';
                    else
                        extend[i] = isByte[i-4];
                }
                System.arraycopy(block, 0, extend, blockHeader.length, chunkSize);
                block = extend;
            } catch (RecordStoreException ex) {
                // Ignored; the block is written as it is.
            }
        }
        super.writeRecord (blockId, block, 0, block.length);
        if (delete) {
            // Removes each link past this one in chain order, so later loads never follow a stale
            // id.
            while (this.continuations.size() > level) {
                super.deleteRecord(((Integer)this.continuations.elementAt(level)).intValue());
                this.continuations.removeElementAt(level);
            }
        }
    }

    /**
     * In raw mode this is baseId plus the record id itself, since each block then holds one
     * record.
     */
    protected final int recordIdOf(IntIdentifier recordId) {
        return this.baseId + getBlockIndex(recordId);
    }

    private int getBlockIndex(IntIdentifier recordId) {
        int record = recordId.getValue();
        // Example with ten per block: id 23 lies in block (22 / 10) + 1 = 3.
        return ((record-1)/this.recordsPerBlock) + 1;
    }

    private int getBlockOffset(IntIdentifier recordId) {
        int record = recordId.getValue();
        // Example with ten per block: id 23 sits at offset 22 % 10 = 2 of its block.
        return (record-1) % this.recordsPerBlock;
    }

    private void loadBlock(int blockIndex) throws RecordStoreException {
        int rawBlockIndex = blockIndex;
        if (rawBlockIndex != this.currentBlock) {
            // The old block is written before its buffer is replaced, and its chain ids are
            // cleared because they belong to it; assembleBlock refills them for the new block.
            flush();
            this.continuations.setSize(0);
            // No block is held until this one loads, so a failed load leaves none half-held.
            this.currentBlock = -1;
            rawBlockIndex += this.baseId;
            if (rawBlockIndex == super.getNextRecordID()) {
                // A block not stored yet starts as an empty list with room for recordsPerBlock
                // records.
                this.blockBuffer = new RecordList(this.recordsPerBlock);
            } else {
                byte[] block = null;
                try {
                    block = super.readRecord(rawBlockIndex);
                    // A record starting with the tag but not the '0' marker is a continuation
                    // link, not a block; getNextRecordID and add catch the resulting
                    // InvalidRecordIDException to step over it.
                    if (block != null && block.length >= headerSize) {
                        boolean header = true;
                        for (int i=0; i<tagLength; i++)
                            if (block[i] != blockHeader[i]) {
                                header = false;
                                break;
                            }
                        if (block[tagLength] == '0')
                            header = false;
                        if (header == true)
                            throw new InvalidRecordIDException("Continuation block");
                    }
                    block = assembleBlock (block);
                    this.blockBuffer = new RecordList(block);
                } catch (InvalidRecordIDException ex) {
                    // InvalidRecordIDException is a subclass of RecordStoreException, so it is
                    // caught first and passed on unchanged; any other store error is replaced by
                    // one naming the block index.
                    throw ex;
                } catch (RecordStoreException ex) {
                    throw new RecordStoreException ("Failed to load block "+blockIndex);
                }
            }
            this.currentBlock = blockIndex;
        }
    }

    /**
     * A bare block is returned as it is; otherwise the head is stripped and, while the id in bytes
     * 4 to 7 is nonzero, each following link is read and appended, including any padding, and its
     * id added to continuations in chain order so writeBlock finds it by level.
     */
    private byte[] assembleBlock (byte[] block) throws RecordStoreException {
        boolean header = true;
        int continuationBlock = 0;
        for (int i=0; i<headerSize; i++) {
            if (i < tagLength) {
                if (block[i] != blockHeader[i]) {
                    header = false;
                    break;
                }
            }
            else if (i != tagLength) {
                // Byte 3, the marker, is skipped; bytes 4 to 7 build the id big-endian, so 0, 0,
                // 1, 2 gives 258.
                continuationBlock = (continuationBlock << 8) | (block[i] & 0xff);
            }
        }
        if (header == true) {
            int size = block.length - headerSize;
            if (continuationBlock != 0) {
                this.continuations.addElement (new Integer(continuationBlock));
                byte[] tail = super.readRecord(continuationBlock);
                tail = assembleBlock(tail);
                byte[] start = new byte[size + tail.length];
                System.arraycopy (block, headerSize, start, 0, size);
                System.arraycopy (tail, 0, start, size, tail.length);
                block = start;
            } else {
                byte[] start = new byte[size];
                System.arraycopy (block, headerSize, start, 0, size);
                block = start;
            }
        }
        return block;
    }

    public final int getNumRecords() throws RecordStoreException {
        if (this.recordsPerBlock == 1)
            return super.getNumRecords();
        else
            return this.numRecords;
    }

    public final byte[] load (IntIdentifier recordId) throws RecordStoreException {
        // A cache hit returns without touching the block buffer; in block mode a miss loads the
        // containing block, which may flush another.
        byte[] value = (byte[]) this.cache.get(recordId);
        if (value == null) {
            if (this.recordsPerBlock == 1) {
                int recordNumber = recordIdOf(recordId);
                value = this.readRecord(recordNumber);
            } else {
                int blockNumber = getBlockIndex(recordId);
                loadBlock(blockNumber);
                int blockOffset = getBlockOffset(recordId);
                value = this.blockBuffer.getRecord(blockOffset);
            }
            cachePut (recordId, value);
        }
        return value;
    }

    public final void store (IntIdentifier recordId, byte[] value) throws RecordStoreException {
        if (this.recordsPerBlock == 1) {
            super.store (recordId, value);
        } else {
            int blockNumber = getBlockIndex(recordId);
            loadBlock(blockNumber);
            int blockOffset = getBlockOffset(recordId);
            this.blockBuffer.setRecord (blockOffset, value, 0, value.length);
            this.blockDirty = true;
            // In mode 1 the block is written at once; otherwise on the next block change or flush.
            if (this.mode == 1)
                flush();
            cachePut(recordId, value);
        }
    }

    public final int getNextRecordID() throws RecordStoreException {
        if (this.recordsPerBlock == 1)
            return super.getNextRecordID();

        // A next id of -1 means it is not known; it is rebuilt by scanning back from the
        // last stored record for a real block, skipping continuation records.
        if (this.nextRecordId == -1) {
            int nextBlockId = super.getNextRecordID();
            int availableBlockId = nextBlockId - 1 - this.baseId; // Offset from start
            int chunkCount = 0;
            while (availableBlockId > 0) {
                try {
                    loadBlock(availableBlockId);
                    chunkCount = blockBuffer.recordCount();
                    this.nextRecordId = ((availableBlockId -1) * this.recordsPerBlock) + chunkCount + 1;
                    break;
                }
                catch (InvalidRecordIDException ex) {
                    availableBlockId--;
                }
            }
            if (availableBlockId == 0)
                this.nextRecordId = 1; // First Record
        }
        return this.nextRecordId;
    }

    public final IntIdentifier add(byte[] data) throws Exception {
        int recordId = 0;
        IntIdentifier recordIdInt = null;
        int dataLen = data.length;
        if (this.recordsPerBlock != 1) {
            recordId = this.getNextRecordID();
            // If the block position for recordId holds a link, recordId jumps to the first id of
            // the following block, e.g. 25 to 31 with ten per block, and the load is retried.
            while (true) {
                try {
                    recordIdInt = new IntIdentifier(recordId);
                    loadBlock(getBlockIndex(recordIdInt));
                    break;
                }
                catch (InvalidRecordIDException ex) {
                    // So add to the next block
                    do {
                        recordId++;
                    } while ((recordId % this.recordsPerBlock) != 1);
                }
            }
            // RecordList gives a zero-based slot; adding 1 and the ids of earlier blocks gives the
            // global id, e.g. slot 4 of block 3 is 2 * 10 + 5 = 25.
            int addedRecordId = this.blockBuffer.addRecord(data, 0, dataLen) + 1;
            addedRecordId = ((this.currentBlock-1) * this.recordsPerBlock) + addedRecordId;
            // If the slot used disagrees with the expected id, the exception is thrown before the
            // count, flags or cache change.
            if (recordId != addedRecordId)
                throw new Exception ("Expected nextRecordID: "+recordId+" <> addedRecordID:"+ addedRecordId);
            this.numRecords++;
            this.blockDirty = true;
            this.dirty = true;
            this.nextRecordId = recordId+1;
            if (this.mode == 1)
                flush();
            // Cache
            cachePut (recordIdInt, data);
        } else { // Raw
            recordIdInt = super.add(data);
        }
        return recordIdInt;
    }

    public final void remove(IntIdentifier recordId) throws RecordStoreException {
        if (this.recordsPerBlock == 1) {
            super.remove(recordId);
        } else {
            int blockNumber = getBlockIndex(recordId);
            loadBlock(blockNumber);
            int blockOffset = getBlockOffset(recordId);
            this.blockBuffer.delete(blockOffset);
            this.blockDirty = true;
            // The catalogue is marked dirty so flush saves the lowered count.
            this.numRecords--;
            this.dirty = true;
            if (this.mode == 1)
                flush();
            cache.remove(recordId);
        }
    }

    public final Enumeration enumerate(RecordFilter filter, RecordComparator comparator) throws RecordStoreException {
        Enumeration result = null;
        // Progress goes to 1, then 2 to 6 while scanning, 7 and 8 while sorting, and 9 at the end.
        setProgress(1);
        if (comparator instanceof ZeroComparator)
        {
            // With a ZeroComparator the ids come straight from the iterator in store order,
            // without loading any record.
            result = new RecordIdIterator(this);
        }
        else
        {
            Enumeration iterator = new RecordIdIterator(this);
            Vector filtered = new Vector();
            int progress = 1;
            // Progress steps once per fifth of the records; 50 records step at 10, 20, 30, 40 and
            // 50 visited, from 2 to 6. Under five records the range is 0 and no step is taken.
            int progressRange = getNumRecords()/5;
            int filteredRecordCount = 0;
            while (iterator.hasMoreElements())
            {
                IntIdentifier recordId = (IntIdentifier) iterator.nextElement();
                byte[] data = this.load(recordId);
                if (filter == null || filter.matches(data))
                    filtered.addElement (recordId);
                // Every visited id is counted, matching or not, so a mismatch below replaces the
                // stored count, which the next flush saves.
                filteredRecordCount++;
                if (progressRange > 0 && filteredRecordCount % progressRange == 0)
                    setProgress(++progress);
            }
            // Correct the stored record count.
            if (filteredRecordCount != getNumRecords()) {
                System.out.println("Fixing m_numRecords "+this.numRecords+" to "+filteredRecordCount);
                this.numRecords = filteredRecordCount;
                this.dirty = true;
            }

            setProgress(6);
            if (comparator == null)
            {
                result = filtered.elements();
            }
            else
            {
                filtered = sortRecords(this, filtered, comparator);
                result = filtered.elements();
            }
        }
        setProgress(9);
        return result;
    }

    /**
     * Sorts the record ids into sorted partitions, then merges the partitions.
     * @param recordSet the source of the record data
     * @param filtered the record ids to sort
     * @param comparator the order of the records
     * @return the sorted record ids
     */
    private static Vector sortRecords(RecordSource recordSet, Vector filtered, RecordComparator comparator) throws RecordStoreException {
        Enumeration it = filtered.elements();
        Vector sorted = null;
        int size = filtered.size();
        if (size < 2)
            sorted = filtered;
        else {
            // For k partitions the estimate is ((size/k)+k-2)*size/2, tried for k from 1 up to 20
            // and keeping the first minimum; 100 ids give 4950 for one partition and 900 first at
            // 8.
            long comparisons = Long.MAX_VALUE;
            int start = 0;
            int end = Math.min (size, 20);
            // Choose the partition count with the fewest estimated comparisons
            for (int i=1; i<end+1; i++) {
                long compare = ((size/i)+i-2)*size;
                compare /= 2;
                if (compare < comparisons) {
                    comparisons = compare;
                    start = i;
                }
            }
            end = start;
            // end equals start, so this loop runs once.
            for (int sort=start; sort<end+1; sort++) {
                long time = System.currentTimeMillis();
                // One slot over size/sort fits every id, e.g. 8 partitions of 13 slots hold 100;
                // slots left over stay null.
                int sublistSize = (size / sort) + 1;
                IntIdentifier[][] sublists = new IntIdentifier[sort][sublistSize];
                for (int run=0; run<sort; run++) {
                    recordSet.setProgress(7);
                    IntIdentifier[] sublist = sublists[run];
                    int subsize = 0;
                    // Entries that next does not follow move up one slot, and next goes after the
                    // nearest entry it follows, or first; each load goes through recordSet.load
                    // and so through its cache.
                    for (int element=0; element<sublistSize; subsize++) {
                        if (!it.hasMoreElements())
                            break;
                        IntIdentifier next = (IntIdentifier) it.nextElement();
                        element++;
                        byte[] nextData = recordSet.load(next);
                        int index = 0;
                        for (int i=subsize-1; i>=0; i--) {
                            IntIdentifier test = sublist[i];
                            int compareResult = comparator.compare(nextData, recordSet.load(test));
                            if (compareResult == RecordComparator.FOLLOWS) {
                                index = i+1;
                                break;
                            }
                            sublist[i+1] = test;
                        }
                        sublist[index] = next;
                    }
                }
                recordSet.setProgress(8);
                sorted = new Vector (size);
                IntIdentifier[] candidate = new IntIdentifier[sort];
                byte[][] candidateData = new byte[sort][];
                int[] sublistIndex = new int[sort];
                // Each partition's first id becomes a candidate; an empty partition gives a null
                // candidate.
                for (int i=0; i<sort; i++) {
                    sublistIndex[i] = 0;
                    IntIdentifier token  = sublists[i][sublistIndex[i]];
                    byte[] data = null;
                    if (token != null)
                        data = recordSet.load(token);
                    candidate[i] = token;
                    candidateData[i] = data;
                }
                // Each round emits the candidate no other precedes: the current pick is replaced
                // only when it follows the test, so on equal data the earlier partition wins, and
                // null candidates count as exhausted.
                for (int i=0; i<size; i++) {
                    int best = 0;
                    byte[] data = candidateData[0];
                    for (int i0=1; i0<sort; i0++) {
                        byte[] test = candidateData[i0];
                        if (test == null)
                            continue; // End of partitioned list
                        if (data == null) { // No data yet
                            data = test;
                            best = i0;
                            continue;
                        }
                        int compareAgainst = comparator.compare(data, test);
                        if (compareAgainst == RecordComparator.FOLLOWS) {
                            data = test;
                            best = i0;
                        }
                    }
                    sorted.addElement(candidate[best]);
                    IntIdentifier token = null;
                    byte[] nextData = null;
                    // The chosen partition advances; past its last slot or onto a null slot its
                    // candidate becomes null.
                    int nextBest = sublistIndex[best] + 1;
                    if (nextBest < sublistSize) {
                        sublistIndex[best] = nextBest;
                        token = sublists[best][nextBest];
                        if (token != null)
                            nextData = recordSet.load(token);
                    }
                    candidate[best] = token;
                    candidateData[best] = nextData;
                }
            }
        }
        return sorted;
    }
}
