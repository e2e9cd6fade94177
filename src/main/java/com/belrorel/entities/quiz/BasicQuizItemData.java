/*
 * Concrete quiz data holding an ordered list of questions, each written to JSON with its own
 * '@class' tag.
 */
package com.belrorel.entities.quiz;

import java.util.List;

public class BasicQuizItemData extends QuizItemDataBase{
    List<QuizQuestionBase> questions;

    public List<QuizQuestionBase> getQuestions() {
        return questions;
    }

    public void setQuestions(List<QuizQuestionBase> questions) {
        this.questions = questions;
    }
}
