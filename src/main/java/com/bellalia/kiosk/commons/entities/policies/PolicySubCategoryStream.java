package com.bellalia.kiosk.commons.entities.policies;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Stream (playlist) shown by the kiosk.")
public class PolicySubCategoryStream extends PolicySubCatagory {

	@Schema(description = "The stream to play")
	Stream stream;

	public Stream getStream() {
		return stream;
	}

	public void setStream(Stream stream) {
		this.stream = stream;
	}
}
