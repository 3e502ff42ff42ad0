/*
 * A RecordStoreException subclass, so handlers for that type also catch it.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class StorageException extends RecordStoreException {
	public StorageException() {
	}

	public StorageException(String text) {
		super(text);
	}
}
