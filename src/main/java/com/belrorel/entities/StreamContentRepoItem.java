/*
 * Repository item kind that adds one StreamContentItem to the shared base fields. It adds nothing
 * beyond that accessor pair and does not override sanitize.
 */
package com.belrorel.entities;

import com.bellalia.kiosk.commons.entities.policies.StreamContentItem;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Repository item for managing content streams on devices")
public class StreamContentRepoItem extends RepositoryItemBase {

	@Schema(description = "Stream content configuration and metadata")
	StreamContentItem streamContentItem;

	public StreamContentItem getStreamContentItem() {
		return streamContentItem;
	}

	public void setStreamContentItem(StreamContentItem streamContentItem) {
		this.streamContentItem = streamContentItem;
	}
}
