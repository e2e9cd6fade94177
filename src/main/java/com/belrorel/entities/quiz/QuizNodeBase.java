/*
 * Empty abstract root for quiz nodes, typed in JSON by full class name.
 */
package com.belrorel.entities.quiz;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, property = "@class", use = JsonTypeInfo.Id.CLASS)
public abstract class QuizNodeBase {
}
