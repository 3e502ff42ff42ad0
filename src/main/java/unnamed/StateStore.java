package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * part of state storage of Simple Calculator
 * the purpose of this class is to 'extend' the recordstored
 * feature, ofc, for a more OO and convinient programming
 *
 */
public final class StateStore {

    /**
     * Null only if opening failed, in which case no instance is returned; close still checks for
     * it.
     */
    private RecordStore store = null;

    /** Creates a new instance of StateStore
     * @param name the name of record store to open
     * @throws RecordStoreException if error occurs.
     */
    public StateStore(String name) throws RecordStoreException {

        store = RecordStore.openRecordStore(name, true);
    }

    /**
     * close the record store.
     * An error is printed to stdout if happened, when
     * the store is already closed it is ignored.
     */
    public final void close() {
        if (store != null) {
            try {

                store.closeRecordStore();
            } catch (RecordStoreNotOpenException ex) {
                // ignore
            } catch (RecordStoreException ex2) {
                System.out.println("Error closing:" + ex2);
            }
        }
    }

    /**
     * persist the record to the store.
     * if the object isn't initiated, try to query its ids.
     * if no ids found, create new one.
     * otherwise, fill with existing id
     * @param dataRecord the record object to save to store
     * @throws RecordStoreException if error above store occurs
     */
    public final void writeRecord(DataRecord dataRecord) throws RecordStoreException {
        // -9998: id not looked up yet
        if (dataRecord.recordId == -9998) {
            dataRecord.recordId = findRecordId(dataRecord.recordName);
        }
        // -9999: no such record in the store
        if (dataRecord.recordId == -9999) {
            // A name that is not found gets a new record, and its id is remembered on the
            // DataRecord for later writes.
            dataRecord.recordId = store.addRecord(dataRecord.payload, 0, dataRecord.payload.length);
        } else {
            store.setRecord(dataRecord.recordId, dataRecord.payload, 0, dataRecord.payload.length);
        }
    }

    /**
     * get a record from record store
     * @param recordName the name of the record to read
     * @return the record object filled with data, or null if not found
     * @throws RecordStoreException if error above store occurs
     */
    public final DataRecord readRecord(String recordName) throws RecordStoreException, InvalidRecordIDException {
        int id;
        id = findRecordId(recordName);
        // A missing name gives null rather than an exception, so callers must check the result
        // before use.
        if (id == -9999) {
            return null;
        }

        return new DataRecord(recordName, id, store.getRecord(id));
    }

    /**
     * found out the id of specific name.
     * if there are more than one try to delete others.
     * @param recordName the name to search
     * @return -9999 if doesn't exists, otherwise the id
     * @throws RecordStoreException if error above store occurs
     */
    public final int findRecordId(String recordName) throws RecordStoreException, InvalidRecordIDException {
        RecordEnumeration renum;
        RecordNameFilter rnf = new RecordNameFilter(recordName);
        // The enumeration is unsorted and does not track updates; records are matched by name
        // through the filter.
        renum = store.enumerateRecords(rnf, null, false);

        int id = -9999;

        // delete others if they exists
        while (renum.hasNextElement()) {
            if (id == -9999) {
                id = renum.nextRecordId();
            } else {
                try {
                    store.deleteRecord(renum.nextRecordId());
                } catch (Exception ex) { // ignore
                }
            }
        }
        renum.destroy();
        return id;
    }
}
