/*
 * Pairs a device ID string with a whole QuizItem as that device's result, so a result has the same
 * structure as the quiz.
 */
package com.belrorel.entities.quiz;

public class StudentQuizResult {
    String deviceID;
    QuizItem result;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public QuizItem getResult() {
        return result;
    }

    public void setResult(QuizItem result) {
        this.result = result;
    }
}
