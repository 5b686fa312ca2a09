/*
 * Extends the base repository so that items can be kept in a separate item storage next to the
 * trainer file. open and saveTrainerFile both route the trainer file through custom object streams
 * that collect the IDs of referenced repository items. Those IDs are then handed to the storage
 * for integrity checks, and on save for closing it. Storage is created on open or on the first
 * save. While it exists, each added or removed testcase, replay, browser testcase and load test
 * result is reported to it as a referrer. Listeners that implement ExtendedRepositoryListener are
 * also registered with a method dispatcher.
 */
package com.dalvinia.repository.extended;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.ItemRepository;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.WptRepositorySaveOperation;
import com.dalvinia.repository.storage.ItemStorage;
import com.dalvinia.repository.storage.SimpleFileItemStorage;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Set;

public class ExtendedWptRepository extends WptRepository implements ItemRepository {

    /**
     * Tells reportFailure whether a read or a write failed; only its name appears in the log.
     */
    public static enum FailureOperation { READ, WRITE }

    /**
     * The default storage type is SimpleFileItemStorage; the storage itself is not created until
     * open or the first save.
     */
    public ExtendedWptRepository() {
        super();
        _storage_type = SimpleFileItemStorage.class;
    }

    public ExtendedWptRepository(File location) {
        super(location);
        _storage_type = SimpleFileItemStorage.class;
    }

    /**
     * The class needs an accessible no-argument constructor; if it cannot be instantiated,
     * initializeExtendedStorage falls back to SimpleFileItemStorage.
     */
    public ExtendedWptRepository(Class<? extends ItemStorage> storage_type) {
        super();
        _storage_type = storage_type;
    }

    /**
     * Throws ExtendedStorageMissingException unless item storage exists for the file; open always
     * builds a SimpleFileItemStorage, whatever storage type was configured.
     */
    public void open(File file, FileInputProgressListener listener) throws IOException, ClassNotFoundException {
        if((isExtendedStoragePresent(file)) && (SimpleFileItemStorage.isPresent(file))) {
            _source = file;
            _trainer_file = new TrainerFile();
            // Marks this repository as deserializing while the restore runs; the finally block
            // clears the mark even if the restore throws.
            ExtendedWptRepository.DESERIALIZATION_IN_PROGRESS.set(this);

            try {
                _storage = new SimpleFileItemStorage();
                _storage.init(this, _source);
                _storage.open();
                ExtendedWptObjectInputStreamFactory stream_factory = new ExtendedWptObjectInputStreamFactory();
                _trainer_file.setStreamFactory(stream_factory);
                _trainer_file.restoreFromDisk(_source, listener);
                // The factory only holds a stream once restoreFromDisk has asked it to create one;
                // the IDs that stream gathered while reading are then checked against the storage.
                Set<RepositoryItemID> referenced_item_ids = stream_factory.getStream().getReferencedRepositoryItemIDs();
                _storage.runPostOpenIntegrityCheck(referenced_item_ids);
            } finally {
                ExtendedWptRepository.DESERIALIZATION_IN_PROGRESS.remove();
            }
            // The repository is locked only after a successful restore; an exception skips this.
            lock();
        } else {
            throw new ExtendedStorageMissingException(file);
        }
    }

    /**
     * Storage is set up for the destination first; the writing and listener notification are left
     * to WptRepositorySaveOperation.
     */
    public void save(File destination) throws IOException {
        initializeExtendedStorage(destination);
        WptRepositorySaveOperation save_operation = new WptRepositorySaveOperation(this, destination, null, null);
        save_operation.saveAndNotify();
    }

    protected void saveTrainerFile(File destination, iProcessListener listener) throws IOException {
        // Repeated here so that a save that bypasses save() still has storage; it does nothing
        // when storage already exists.
        initializeExtendedStorage(destination);
        ExtendedWptObjectOutputStreamFactory stream_factory = new ExtendedWptObjectOutputStreamFactory();
        _trainer_file.setStreamFactory(stream_factory);
        _trainer_file.saveToDisk(destination, listener);
        Set<RepositoryItemID> referenced_item_ids = stream_factory.getStream().getReferencedRepositoryItemIDs();
        // Storage is closed with the set of item IDs that the written trainer file references, and
        // only then checked against the same set.
        _storage.close(referenced_item_ids);
        _storage.runPostSaveIntegrityCheck(referenced_item_ids);
    }

    public void close() {
        super.close();
    }

    /**
     * Extended listeners are registered twice: with the base repository and with the dispatcher
     * behind _listener.
     */
    public void addRepositoryListener(RepositoryListener listener) {
        super.addRepositoryListener(listener);
        if(listener instanceof ExtendedRepositoryListener) {
            addExtendedRepositoryListener((ExtendedRepositoryListener)listener);
        }
    }

    public void removeRepositoryListener(RepositoryListener listener) {
        super.removeRepositoryListener(listener);
        if(listener instanceof ExtendedRepositoryListener) {
            removeExtendedRepositoryListener((ExtendedRepositoryListener)listener);
        }
    }

    /**
     * Runs only while no storage exists; once storage is created, later calls keep it and the
     * location it was initialized with.
     */
    private void initializeExtendedStorage(File destination) throws IOException {
        if(_storage == null) {
            if (_storage_type != null) {
                try {
                    _storage = _storage_type.newInstance();
                } catch(Exception ex) {
                    // A failed instantiation is only logged; the null check below then supplies
                    // the default.
                    Debug.log.out("ExtendedWptRepository.saveTrainerFile() - unable to instantiate requested storage type: "+_storage_type.getSimpleName(), ex);
                }
            }
            if (_storage == null) {
                // Default in case a storage hasn't been instantiated yet
                _storage = new SimpleFileItemStorage();
            }
            _storage.init(this, destination);
            _storage.open();
        }
    }

    /**
     * Both item accessors need the storage created by open or a save; before that _storage is
     * null.
     */
    public <T> RepositoryItemID storeItem(T item, RepositorySaveContext context) throws IOException {
        return _storage.createItem(item, context);
    }

    public <T> T getItem(RepositoryItemReference<T> reference) throws IOException {
        return _storage.restoreItem(reference);
    }

    /**
     * Only logs the failure; nothing is rethrown.
     */
    public void reportFailure(RepositoryItemReference item_reference, FailureOperation operation, Exception exception) {
        Debug.log.out("ExtendedWptRepository.reportFailure() - unable to "+operation.name()+" item "+item_reference.getId().asString()+" from repository "+getFilePath(), exception);
    }

    /**
     * For example, dir/site.wpt becomes dir/site.wptx, dir/site.dat becomes dir/site.dat.wptx, and
     * a .wptx name is returned unchanged.
     */
    public static File getUpgradeFile(File source) {
        if(source.getName().endsWith(EXTENDED_WPT_FILENAME_EXTENSION)) {
            return source;
        } else {
            if (source.getName().endsWith(".wpt")) {
                return new File(source.getParent(), source.getName().substring(0, source.getName().length() - ".wpt".length()) + EXTENDED_WPT_FILENAME_EXTENSION);
            } else {
                return new File(source.getParent(), source.getName() + EXTENDED_WPT_FILENAME_EXTENSION);
            }
        }
    }

    public static boolean isExtendedStoragePresent(File location) {
        return SimpleFileItemStorage.isPresent(location);
    }

    /**
     * A .wptx name is enough on its own, even when no item storage is present.
     */
    public static boolean isExtendedRepository(File location) {
        if(location.getName().endsWith(EXTENDED_WPT_FILENAME_EXTENSION) || isExtendedStoragePresent(location)) {
            return true;
        } else {
            return false;
        }
    }

    public ItemStorage getItemStorage() {
        return _storage;
    }

    /**
     * Each replay of the testcase is reported as a referrer of its own; with no storage yet,
     * nothing is reported.
     */
    public void addTestcase(HTTPTestCase testcase) {
        super.addTestcase(testcase);
        if (_storage != null) {
            _storage.referrerAdded(testcase);
            for (int i = 0; i < testcase.getNumberReplays(); i++) {
                _storage.referrerAdded(testcase.getReplay(i));
            }
        }
    }

    /**
     * Mirrors addTestcase: the testcase and each of its current replays are reported as removed.
     */
    public void removeTestcase(HTTPTestCase testcase) {
        super.removeTestcase(testcase);
        if (_storage != null) {
            _storage.referrerRemoved(testcase);
            for (int i = 0; i < testcase.getNumberReplays(); i++) {
                _storage.referrerRemoved(testcase.getReplay(i));
            }
        }
    }

    public void addBrowserTestcase(SteppedTestcase testcase) {
        super.addBrowserTestcase(testcase);
        if (_storage != null) {
            _storage.referrerAdded(testcase);
        }
    }

    public void removeBrowserTestcase(SteppedTestcase testcase) {
        super.removeBrowserTestcase(testcase);
        if (_storage != null) {
            _storage.referrerRemoved(testcase);
        }
    }

    @Override
    public void addLoadtestResult(LoadtestResult result) {
        super.addLoadtestResult(result);
        if (_storage != null) {
            _storage.referrerAdded(result);
        }
    }

    @Override
    public void removeLoadtestResult(LoadtestResult result) {
        super.removeLoadtestResult(result);
        if (_storage != null) {
            _storage.referrerRemoved(result);
        }
    }

    public void addReplay(HTTPTestCaseReplay replay) {
        super.addReplay(replay);
        if (_storage != null) {
            _storage.referrerAdded(replay);
        }
    }

    public void removeReplay(HTTPTestCaseReplay replay) {
        super.removeReplay(replay);
        if (_storage != null) {
            _storage.referrerRemoved(replay);
        }
    }

    public void addExtendedRepositoryListener(ExtendedRepositoryListener listener) {
        _listener_manger.addTarget(listener);
    }

    public void removeExtendedRepositoryListener(ExtendedRepositoryListener listener) {
        _listener_manger.removeTarget(listener);
    }

    /**
     * Must come before _listener, because field initializers run in textual order and _listener is
     * built from this dispatcher.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(ExtendedRepositoryListener.class);
    protected ExtendedRepositoryListener _listener = (ExtendedRepositoryListener) MethodDispatcher.getImplementation(_listener_manger);

    public static final String EXTENDED_WPT_FILENAME_EXTENSION = ".wptx";

    private ItemStorage _storage = null;
    private Class<? extends ItemStorage> _storage_type = null;

    /**
     * Keeps the stream it created so saveTrainerFile can read the referenced item IDs after
     * writing; getStream returns null until createOutstream has run.
     */
    class ExtendedWptObjectOutputStreamFactory extends WptObjectStreamFactory {
        public ObjectOutputStream createOutstream(OutputStream outstream) throws IOException {
            _stream = new ExtendedWptObjectOutputStream(outstream, ExtendedWptRepository.this);
            return _stream;
        }
        public ExtendedWptObjectOutputStream getStream() { return _stream; }
        private ExtendedWptObjectOutputStream _stream;
    }

    /**
     * Keeps the stream for open in the same way; getStream returns null until createInstream has
     * run.
     */
    class ExtendedWptObjectInputStreamFactory extends WptObjectStreamFactory {
        public ObjectInputStream createInstream(InputStream instream) throws IOException {
            _stream = new ExtendedWptObjectInputStream(instream, ExtendedWptRepository.this);
            return _stream;
        }
        public ExtendedWptObjectInputStream getStream() { return _stream; }
        private ExtendedWptObjectInputStream _stream;
    }


}
