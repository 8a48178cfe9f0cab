package app.model;

import java.io.File;

/**
 * Results of file deletion
 * Delete status
 */
public class FileDeleteResult {

	public File file = null;
	public boolean deleted = false;
	public String error = "";

	public FileDeleteResult() {

	}

	/**
	 * Deletes the file during construction. deleted is whatever File.delete() returned, and error
	 * stays empty.
	 */
	public FileDeleteResult(File f) {
		file = f;
		deleted = file.delete();
	}
}
