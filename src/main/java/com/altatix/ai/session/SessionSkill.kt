package com.altatix.ai.session

/**
 * One skill an agent offers: the instructions and tools that fit a kind of question. [trigger] finds the questions
 * it fits; [whenToUse] tells the model the same in words.
 */
data class SessionSkill(
    val id: String,
    val whenToUse: String,
    val instructions: String,
    val tools: List<String>,
    val trigger: Regex,
)
