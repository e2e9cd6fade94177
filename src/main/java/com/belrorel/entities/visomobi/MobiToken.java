/*
 * MongoDB document in the visomobitokens collection for a numeric token id with a short numeric
 * password, a state string, a creation time, a device id and a geo user id. InitToken fills
 * tokenId and creationDate, and generatePassword fills password. The implicit constructor calls
 * neither, so those fields stay null until the methods run. JSON output skips null fields and adds
 * an "@class" property naming the class.
 */
package com.belrorel.entities.visomobi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.security.SecureRandom;
import java.util.Date;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(  
    use = JsonTypeInfo.Id.CLASS, 
    include = JsonTypeInfo.As.PROPERTY, 
    property = "@class")
@Document(collection = "visomobitokens")
public class MobiToken {

	public static final String TokenStateNew = "NEW";
	public static final String TokenStateClose = "CLOSE";
	public static final String TokenStateActive = "ACTIVE";
	
	/**
	 * This is the Mongo document id, so the value that InitToken draws becomes the stored
	 * document's primary key.
	 */
	@Id
	String tokenId;
	
	String password;
	String tokenState;
	Date creationDate;
	private String deviceId;
	String geoUserID;
	
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTokenState(String tokenState) {
		this.tokenState = tokenState;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void InitToken() {
		// Generate a 9-digit numeric token id and stamp the creation time
		final SecureRandom rng = new SecureRandom();
		// RandomStringUtils.random with count 9, start 0, end 10, letters false and numbers true
		// picks indexes 0 to 9 of the digit array through the SecureRandom. The id is therefore
		// nine decimal digits and may begin with zero, for example "047193820".
		tokenId = RandomStringUtils.random(9, 0, 10, false, true, "0123456789".toCharArray(), rng);
		this.creationDate = new Date();
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getTokenId() {
		return tokenId;
	}

	public String getPassword() {
		return password;
	}

	public String getGeoUserID() {
		return geoUserID;
	}

	public void setGeoUserID(String userID) {
		this.geoUserID = userID;
	}

	public void generatePassword() {
		final SecureRandom rng = new SecureRandom();
		// Same draw with a count of 4, so the password is a four-digit string from "0000" to
		// "9999" with leading zeros kept. Each call overwrites the previous password.
		password = RandomStringUtils.random(4, 0, 10, false, true, "0123456789".toCharArray(), rng);	
	}
	
}
