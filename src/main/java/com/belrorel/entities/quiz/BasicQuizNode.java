/*
 * Quiz node carrying display text and an image hash string, tagged in JSON with its class name
 * under '@class'.
 */
package com.belrorel.entities.quiz;

public class BasicQuizNode extends QuizNodeBase {
    String imageHash;
    String text;

    public String getImageHash() {
        return imageHash;
    }

    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
