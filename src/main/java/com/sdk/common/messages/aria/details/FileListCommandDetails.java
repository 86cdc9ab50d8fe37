/*
 * Holds a FILES list whose entries carry a hash, name and size string each. Copying builds a new
 * list with a new FileEntry per element, so the copy's list is independent of the source's.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FileListCommandDetails extends CommandDetails {
    @Expose
    @SerializedName(value = "FILES")
    private List<FileEntry> files;

    /**
     * files stays null when the source has none. new FileEntry(entry) runs inside this
     * constructor, so each copied entry's enclosing instance is the new details object, not the
     * source.
     */
    public FileListCommandDetails(final FileListCommandDetails commandDetails) {
        super(commandDetails);
        if (commandDetails.files != null) {
            files = new ArrayList<>();
            for (final FileEntry entry : commandDetails.files) {
                files.add(new FileEntry(entry));
            }
        }
    }

    /**
     * Returns the internal list itself; with no setter, this reference is the only way callers
     * change the files.
     */
    public List<FileEntry> getFiles() {
        return files;
    }

    @Override
    public CommandDetails copy() {
        return new FileListCommandDetails(this);
    }

    public class FileEntry {
        @Expose
        @SerializedName("FILE_HASH")
        private final String fileHash;

        @Expose
        @SerializedName("FILE_NAME")
        private final String fileName;

        @Expose
        @SerializedName("FILE_SIZE")
        private final String fileSize;

        public FileEntry(final FileEntry file) {
            fileHash = file.fileHash;
            fileName = file.fileName;
            fileSize = file.fileSize;
        }

        public String getFileHash() {
            return this.fileHash;
        }

        public String getFileName() {
            return this.fileName;
        }

        public String getFileSize() {
            return this.fileSize;
        }
    }
}
