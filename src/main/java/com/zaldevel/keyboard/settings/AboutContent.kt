package com.zaldevel.keyboard.settings

// This file shows part of the AboutContent object. This part exposes the FAQ and content-block
// lists and defines the data types for content blocks and FAQ entries.
// Members used here and declared in other parts:
//   val FAQ_ITEMS: List<FaqItem>
//   val DESCRIPTION_BLOCKS: List<ContentBlock>
//   val CHANGELOG_BLOCKS: List<ContentBlock>
object AboutContent {

    /**
     * One FAQ entry, pairing a question with its answer.
     */
    data class FaqItem(
        val question: String,
        val answer: String
    )

    /**
     * A null heading means the block carries only body text.
     */
    data class ContentBlock(
        val heading: String?,
        val body: String
    )
}
