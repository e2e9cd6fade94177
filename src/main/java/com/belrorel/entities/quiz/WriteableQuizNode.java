/*
 * Adds a free-text answer and a grade to BasicQuizNode's text and image hash.
 */
package com.belrorel.entities.quiz;

public class WriteableQuizNode extends BasicQuizNode {
    String theAnswer;
    /**
     * Boxed Integer, so unset is null, unlike BasicQuizQuestion's -1.
     */
    Integer grade;

    public Integer getGrade() {
        return grade;
    }

    public void setGrade(Integer grade) {
        this.grade = grade;
    }

    public String getTheAnswer() {
        return theAnswer;
    }

    public void setTheAnswer(String theAnswer) {
        this.theAnswer = theAnswer;
    }
}
