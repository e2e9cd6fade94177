package com.bellalia.kiosk.commons.entities.policies;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;

@Schema(description = "Single embedded URL for web content display (View/CMS only).")
public class PolicySubCatagoryURL extends PolicySubCatagory {

	@Schema(description = "URL shown by the kiosk web view", example = "https://www.example.com")
	String url;

	@Schema(description = "Web permissions granted per domain. Key is the domain, value is the list of permissions.")
	HashMap<String, List<String>> domainToPermissions = new HashMap<>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public HashMap<String, List<String>> getDomainToPermissions() {
		return domainToPermissions;
	}

	public void setDomainToPermissions(HashMap<String, List<String>> domainToPermissions) {
		this.domainToPermissions = domainToPermissions;
	}
}
