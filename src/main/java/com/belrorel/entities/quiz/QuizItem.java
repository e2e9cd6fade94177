/*
 * Repository item wrapping one quiz data object.
 */
package com.belrorel.entities.quiz;

import com.belrorel.entities.RepositoryItemBase;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Repository item representing a quiz that can be deployed to student devices")
public class QuizItem extends RepositoryItemBase {
    /**
     * Since the declared type is abstract, JSON for this field must name a concrete subclass such
     * as BasicQuizItemData.
     */
    @Schema(description = "Quiz data containing questions, answers, and quiz configuration")
    QuizItemDataBase quizItemDataBase;

    public QuizItemDataBase getQuizItemDataBase() {
        return quizItemDataBase;
    }

    public void setQuizItemDataBase(QuizItemDataBase quizItemDataBase) {
        this.quizItemDataBase = quizItemDataBase;
    }
}
