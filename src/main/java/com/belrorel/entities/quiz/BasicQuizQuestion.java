/*
 * Question with one question node, a list of answer nodes and a grade; nodes are typed by
 * '@class'.
 */
package com.belrorel.entities.quiz;

import java.util.List;

public class BasicQuizQuestion extends QuizQuestionBase {
    /**
     * Primitive int starting at -1, so an unset grade reads -1, not null.
     */
    int grade = -1;
    QuizNodeBase question;
    List<QuizNodeBase> answers;

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public QuizNodeBase getQuestion() {
        return question;
    }

    public void setQuestion(QuizNodeBase question) {
        this.question = question;
    }

    public List<QuizNodeBase> getAnswers() {
        return answers;
    }

    public void setAnswers(List<QuizNodeBase> answers) {
        this.answers = answers;
    }
}
