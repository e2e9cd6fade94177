/*
 * Repository item describing a rich message shown on a device: colored text, image and audio
 * assets, web or embedded content, or a YouTube video, with timeout, looping and orientation
 * options. The class is a plain bean whose getters and setters let JSON mapping read and write the
 * fields. Its Schema annotations supply descriptions and examples for the generated API
 * documentation. The class-level example shows the "@class" property that selects this subtype of
 * RepositoryItemBase.
 */
package com.belrorel.entities;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Advanced Messaging repository item. Allows displaying rich media messages on devices including text, images, audio, web content, YouTube videos, and HTML.",
example = "{" +
        "  \"privateRepoItem\": false," +
        "  \"isReadOnly\": false," +
        "  \"repositoryItemName\": \"THE_NAME\"," +
        "  \"repositoryItemDesc\": \"THE_DESC\"," +
        "  \"stretchImage\": false," +
        "  \"horizontal\": \"\"," +
        "  \"bodyText\": \"\"," +
        "  \"textColor\": \"\"," +
        "  \"image\": null," +
        "  \"audioLoop\": false," +
        "  \"audio\": null," +
        "  \"timeOut\": null," +
        "  \"withTimeout\": false," +
        "  \"youtubeLoop\": false," +
        "  \"embedUrl\": null," +
        "  \"htmlCode\": \"SOME_HTML_CODE\"," +
        "  \"webUrl\": \"\"," +
        "  \"youtubeId\": \"\"," +
        "  \"embedType\": \"html\"," +
        "  \"@class\": \"com.belrorel.entities.AdvancedMessagingItem\"," +
        "  \"advMsgType\": \"embed\"" +
        "}")
public class AdvancedMessagingItem extends RepositoryItemBase {
    /**
     * The field name starts with a capital letter, but its accessors are getAdvMsgType and
     * setAdvMsgType, so bean-based JSON mapping exposes it as "advMsgType", as in the class
     * example.
     */
    @Schema(description = "One of the following: 'imageAndSound', 'webUrl', 'embed'")
    String AdvMsgType;
    @Schema(description = "Color of the text in hex format.", example = "#000000")
    String textColor;
    @Schema(description = "Image asset to display in the message. Reference to an AssetsItem containing the image file.")
    AssetsItem image;
    @Schema(description = "Audio asset to play with the message. Reference to an AssetsItem containing the audio file.")
    AssetsItem audio;
    /**
     * Boxed Booleans such as this one stay null until set, unlike the primitive flags further
     * down, which default to false.
     */
    @Schema(description = "Whether to display content in horizontal orientation.", example = "false")
    Boolean horizontal;
    @Schema(description = "Whether the audio should loop continuously.", example = "false")
    Boolean audioLoop;
    @Schema(description = "Whether this message should have a timeout/auto-dismiss.", example = "true")
    Boolean withTimeout;
    @Schema(description = "The text content/body of the message to display.", example = "Welcome to our device!")
    String bodyText;
    @Schema(description = "Whether to stretch the image to fill the available space.", example = "false")
    Boolean stretchImage;
    /**
     * Per its description, a millisecond value that only matters when withTimeout is true; it is
     * null until set.
     */
    @Schema(description = "Timeout duration in milliseconds before the message automatically dismisses. Only applicable when withTimeout is true.", example = "5000")
    Integer timeOut;
    @Schema(description = "Custom HTML code to display in the message.", example = "<div><h1>Custom HTML Content</h1></div>")
    String htmlCode;
    /**
     * In the class example, embedType 'html' comes with htmlCode filled in and embedUrl null.
     */
    @Schema(description = "One of the following: 'url', 'html'")
    String embedType;
    @Schema(description = "URL for embedded content (iframes, videos, etc.).", example = "https://www.youtube.com/embed/dQw4w9WgXcQ")
    String embedUrl;
    @Schema(description = "URL to load web content in the message.", example = "https://example.com")
    String webUrl;
    @Schema(description = "YouTube video identifier/ID.", example = "dQw4w9WgXcQ")
    String youtubeId;
    @Schema(description = "Base URL for YouTube videos.", example = "https://www.youtube.com/embed/")
    String youtubeBaseUrl;
    @Schema(description = "Whether YouTube video should loop continuously.", example = "false")
    boolean youtubeLoop;
    @Schema(description = "Whether to display this message when the device wakes up.", example = "false")
    boolean doOnWake;

    /**
     * These two fields carry no Schema annotation, so the generated documentation gives them no
     * description or example; switchActiveSource defaults to false and volumeLevel to null.
     */
    boolean switchActiveSource;
    Integer volumeLevel;

    /**
     * Calls only the RepositoryItemBase constructor, so every field here keeps its Java default:
     * null for objects and boxed types, false for primitive booleans.
     */
    public AdvancedMessagingItem() {
        super();
    }

    public boolean isDoOnWake() {
        return doOnWake;
    }

    public void setDoOnWake(boolean doOnWake) {
        this.doOnWake = doOnWake;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public String getYoutubeBaseUrl() {
        return youtubeBaseUrl;
    }

    public void setYoutubeBaseUrl(String youtubeBaseUrl) {
        this.youtubeBaseUrl = youtubeBaseUrl;
    }

    public String getEmbedType() {
        return embedType;
    }

    public void setEmbedType(String embedType) {
        this.embedType = embedType;
    }

    public String getEmbedUrl() {
        return embedUrl;
    }

    public void setEmbedUrl(String embedUrl) {
        this.embedUrl = embedUrl;
    }

    public String getHtmlCode() {
        return htmlCode;
    }

    public void setHtmlCode(String htmlCode) {
        this.htmlCode = htmlCode;
    }

    /**
     * Uses a get prefix on a primitive boolean, which bean introspection accepts and maps to the
     * property youtubeLoop.
     */
    public boolean getYoutubeLoop() {
        return youtubeLoop;
    }

    public void setYoutubeLoop(boolean youtubeLoop) {
        this.youtubeLoop = youtubeLoop;
    }

    /**
     * Reads the capitalized field AdvMsgType; the setter below assigns that field without this
     * because the parameter name differs in case.
     */
    public String getAdvMsgType() {
        return AdvMsgType;
    }

    public void setAdvMsgType(String advMsgType) {
        AdvMsgType = advMsgType;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public AssetsItem getImage() {
        return image;
    }

    public void setImage(AssetsItem image) {
        this.image = image;
    }

    public AssetsItem getAudio() {
        return audio;
    }

    public void setAudio(AssetsItem audio) {
        this.audio = audio;
    }

    /**
     * Returns the boxed value, so unboxing it into a boolean throws NullPointerException when the
     * field was never set; the same holds for getAudioLoop, getWithTimeout and getStretchImage.
     */
    public Boolean getHorizontal() {
        return horizontal;
    }

    public void setHorizontal(Boolean horizontal) {
        this.horizontal = horizontal;
    }

    public Boolean getAudioLoop() {
        return audioLoop;
    }

    public void setAudioLoop(Boolean audioLoop) {
        this.audioLoop = audioLoop;
    }

    public Boolean getWithTimeout() {
        return withTimeout;
    }

    public void setWithTimeout(Boolean withTimeout) {
        this.withTimeout = withTimeout;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public Boolean getStretchImage() {
        return stretchImage;
    }

    public void setStretchImage(Boolean stretchImage) {
        this.stretchImage = stretchImage;
    }

    public Integer getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(Integer timeOut) {
        this.timeOut = timeOut;
    }

    public String getWebUrl() {
        return webUrl;
    }

    /**
     * volumeLevel is boxed, so null means no level was set.
     */
    public void setVolumeLevel(Integer volumeLevel) {
        this.volumeLevel = volumeLevel;
    }
    public Integer getVolumeLevel() {
        return volumeLevel;
    }

    public void setSwitchActiveSource(boolean switchActiveSource) {
        this.switchActiveSource = switchActiveSource;
    }
    public boolean isSwitchActiveSource() {
        return switchActiveSource;
    }
}
