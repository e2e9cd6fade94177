/*
 * Adds no members, so only its '@class' name sets it apart in JSON.
 */
package com.belrorel.entities.quiz;

public class SurveyQuizQuestion extends BasicQuizQuestion{
}
