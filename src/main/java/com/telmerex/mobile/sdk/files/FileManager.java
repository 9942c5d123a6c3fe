/*
 * Keeps the registration's files in memory, loaded from the facade, and serves lookups by id,
 * definition id or name. Each change first resolves the caller's file to the held instance by
 * identifier, so a file not in the list fails with a not-found error before anything changes. The
 * change is then persisted through save, which stores the file and pushes its state. Every
 * FacadeException is rethrown as a FileException that keeps its error code. All public methods
 * lock on the manager, and lookups find nothing until loadFiles has run.
 */
package com.telmerex.mobile.sdk.files;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.FileName;
import com.telmerex.mobile.sdk.core.FacadeException;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.device.FileModeType;
import com.telmerex.mobile.sdk.errors.NeonError;
import com.telmerex.mobile.sdk.model.FileDefinitionId;
import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.transfer.FileInfo;
import com.telmerex.mobile.sdk.transfer.FileUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of the registration. Every change is stored through the facade and handed to the
 * plugin; a file given by a caller is matched to the held one by its id.
 */
public class FileManager {

    private final SdkFacade facade;
    /**
     * Holds the instances that are changed in place; callers get copies of this list but the same
     * NeonFile objects.
     */
    private final List<NeonFile> files = new ArrayList<>();

    public FileManager(SdkFacade facade) {
        this.facade = facade;
    }

    /** Loads the stored files and hands each to the plugin. */
    public synchronized void loadFiles() throws FileException {
        try {
            // Cleared first so that a reload replaces the files rather than appending; if loading
            // throws, the list is left empty.
            files.clear();
            files.addAll(facade.loadStoredFiles());
            for (NeonFile file : files) {
                facade.setFileState(file);
            }
        } catch (FacadeException e) {
            throw new FileException(e.getErrorCode(), e);
        }
    }

    public synchronized void clear() {
        files.clear();
    }

    public synchronized Iterable<NeonFile> getFiles() throws FileException {
        // A copy, so iterating it is not affected by later changes to the list.
        return new ArrayList<>(files);
    }

    public synchronized List<NeonFile> getAllFiles() throws FileException {
        return new ArrayList<>(files);
    }

    public synchronized List<FileInfo> getFileInfos() throws FileException {
        List<FileInfo> infos = new ArrayList<>();
        for (NeonFile file : files) {
            infos.add(new FileInfo(file.getFileIdentifier(), file.getState(), file.isActivated()));
        }
        return infos;
    }

    public synchronized NeonFile getFileById(FileId fileId) throws FileException {
        for (NeonFile file : files) {
            // A linear scan that returns the first file whose identifier equals the given id.
            if (file.getFileIdentifier().equals(fileId)) {
                return file;
            }
        }
        // An absent file is an error, never a null result.
        throw notFound(String.valueOf(fileId));
    }

    public synchronized NeonFile getFileByDefinitionId(FileDefinitionId definitionId) throws FileException {
        for (NeonFile file : files) {
            if (file.getDefinition().equals(definitionId)) {
                return file;
            }
        }
        throw notFound(String.valueOf(definitionId));
    }

    public synchronized NeonFile getFileByName(FileName fileName) throws FileException {
        // A name resolves to the FileId built from its namespace and name.
        return getFileById(new FileId(fileName.getNamespace(), fileName.getName()));
    }

    /** Removes the file from the list and from storage. */
    public synchronized void removeFile(NeonFile file) throws FileException {
        NeonFile held = getFileById(file.getFileIdentifier());
        // Taken out of memory before storage, so if the facade fails afterwards the file is
        // already gone from the list.
        files.remove(held);
        try {
            facade.removeFile(held);
            facade.notifyFileChanged(held);
        } catch (FacadeException e) {
            throw new FileException(e.getErrorCode(), e);
        }
    }

    /** Takes the file out of use: not activated and default for no mode. */
    public synchronized void resetFileState(NeonFile file) throws FileException {
        NeonFile held = getFileById(file.getFileIdentifier());
        held.setActivated(false);
        // Clears the flag for every value of FileModeType, so the file ends up default for no
        // mode.
        for (FileModeType mode : FileModeType.values()) {
            held.setDefault(mode, false);
        }
        save(held);
    }

    public synchronized void activateFile(NeonFile file) throws FileException {
        setFileActive(file, true);
    }

    public synchronized void setFileActive(NeonFile file, boolean isActive) throws FileException {
        NeonFile held = getFileById(file.getFileIdentifier());
        held.setActivated(isActive);
        // A failing save throws before the interface update runs.
        save(held);
        try {
            facade.updateFileInterfacesFor(held);
        } catch (FacadeException e) {
            throw new FileException(e.getErrorCode(), e);
        }
    }

    /** A file that becomes the default for a mode takes that mode from every other file. */
    public synchronized void setDefaultMode(NeonFile file, FileModeType mode, boolean isDefault) throws FileException {
        NeonFile held = getFileById(file.getFileIdentifier());
        // Clearing the flag touches only this file; only setting it affects others.
        if (isDefault) {
            // Keeps at most one default per mode. Example: if A is default for mode M,
            // setDefaultMode(B, M, true) clears A's flag and saves A, then sets and saves B.
            for (NeonFile other : files) {
                if (other != held && other.isDefault(mode)) {
                    other.setDefault(mode, false);
                    save(other);
                }
            }
        }
        held.setDefault(mode, isDefault);
        save(held);
    }

    public synchronized boolean getDefaultMode(NeonFile file, FileModeType mode) throws FileException {
        return getFileById(file.getFileIdentifier()).isDefault(mode);
    }

    /** Applies a file reported by the backend: new, changed or removed. */
    public synchronized void handleFileUpdate(FileUpdate update) throws FileException {
        NeonFile held = null;
        // Unlike getFileById, the scan does not stop, so with duplicate ids the last match wins,
        // and finding nothing is allowed.
        for (NeonFile file : files) {
            if (file.getFileIdentifier().equals(update.getFileId())) {
                held = file;
            }
        }
        if (update.isRemoved()) {
            if (held != null) {
                // A removal for an unknown file is ignored; removeFile looks the file up again and
                // also sends the notification.
                removeFile(held);
            }
            return;
        }
        if (held == null) {
            held = new NeonFile(update.getFileId(), update.getDefinition(), update.getState(), update.getData());
            files.add(held);
        } else {
            // An existing file keeps its activation and defaults; only its state and data are
            // replaced.
            held.setState(update.getState());
            held.setData(update.getData());
        }
        // Both the new-file and the changed-file paths are stored before the change is notified.
        save(held);
        try {
            facade.notifyFileChanged(held);
        } catch (FacadeException e) {
            throw new FileException(e.getErrorCode(), e);
        }
    }

    /**
     * Stores the file, then pushes its state; a failure in either is rethrown with the facade's
     * error code.
     */
    private void save(NeonFile file) throws FileException {
        try {
            facade.storeFile(file);
            facade.setFileState(file);
        } catch (FacadeException e) {
            throw new FileException(e.getErrorCode(), e);
        }
    }

    private static FileException notFound(String what) {
        // Built on each call, with the looked-up value in its message.
        return new FileException(new ErrorCode(ErrorCode.Category.SDK_ERROR, "GENERAL_ERROR", 0,
                NeonError.FILE_NOT_FOUND, "File not found: " + what, null));
    }
}
