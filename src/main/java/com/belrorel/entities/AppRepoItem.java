/*
 * Wraps a reference to a repository app as a RepositoryItemBase subtype holding only a
 * RepositoryFileMetaData, so a profile can point to an app by ID.
 */
package com.belrorel.entities;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Repository item wrapper for an app from the repository, used inside a profile sub-item of type 'packages'. " +
        "Set the '@class' field to 'com.belrorel.entities.AppRepoItem'. " +
        "Reference the app by ID only: set 'repositoryItemId' and 'repositoryFileMetaData.repositoryFileMetaDataID' " +
        "to the app's repositoryFileMetaDataID (the value returned by savefiledata); " +
        "the server resolves the full app details from the repository.")
public class AppRepoItem extends RepositoryItemBase {
    /**
     * Null until set; per its schema text, only its repositoryFileMetaDataID needs a value when
     * sent.
     */
    @Schema(description = "Reference to the repository app. Only 'repositoryFileMetaDataID' needs to be set.")
    RepositoryFileMetaData repositoryFileMetaData;

    public RepositoryFileMetaData getRepositoryFileMetaData() {
        return repositoryFileMetaData;
    }

    public void setRepositoryFileMetaData(RepositoryFileMetaData repositoryFileMetaData) {
        this.repositoryFileMetaData = repositoryFileMetaData;
    }
}
