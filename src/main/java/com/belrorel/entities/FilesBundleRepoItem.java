/*
 * Repository item for a file bundle: the destination folder on the device and the list of file
 * names, each a plain property documented in the API schema.
 */
package com.belrorel.entities;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Repository item for a bundle of files placed in a destination folder on the device.")
public class FilesBundleRepoItem extends RepositoryItemBase {

	@Schema(description = "Destination folder on the device")
	String destPath;

	@Schema(description = "Names of the files of the bundle, relative to destPath")
	List<String> files;

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public List<String> getFiles() {
		return files;
	}

	/**
	 * The list is kept as passed in, so later changes made by the caller show through getFiles.
	 */
	public void setFiles(List<String> files) {
		this.files = files;
	}
}
