/*
 * Repository item that adds an asset's download URL, documented in the API schema, to the fields
 * of RepositoryItemBase.
 */
package com.belrorel.entities;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Repository item for an asset file (image, audio ...) reachable by URL.")
public class AssetsItem extends RepositoryItemBase {

	@Schema(description = "Download URL of the asset file")
	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
