/*
 * Collects per-file deletion outcomes and reports whether every file was deleted and which ones
 * were.
 */
package app.model;

import java.io.File;
import java.util.ArrayList;

public class FileDeleteResults extends ArrayList<FileDeleteResult> {

	/**
	 * An empty list counts as all deleted.
	 */
	public boolean allDeleted() {
		for (FileDeleteResult r : this) {
			if (!r.deleted) {
				return false;
			}
		}
		return true;
	}

	public ArrayList<File> getDeletedFiles() {
		ArrayList<File> files = new ArrayList<File>();
		for (FileDeleteResult r : this) {
			if (r.deleted) {
				files.add(r.file);
			}
		}
		return files;
	}
}
