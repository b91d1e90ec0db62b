package com.ad.app.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import app.startup.AppServices
import com.ad.app.AdApp
import com.ad.app.MainActivity
import com.ad.app.settleUntil

internal val AndroidComposeTestRule<*, MainActivity>.services: AppServices
    get() = (activity.application as AdApp).container

internal fun AndroidComposeTestRule<*, *>.has(tag: String) = onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

internal fun AndroidComposeTestRule<*, *>.shows(text: String) = onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** The task hall is on screen (home's 推荐任务 lists the hall's tasks too): its my-enrolments icon. */
internal fun AndroidComposeTestRule<*, *>.hallShown() = onAllNodes(hasContentDescription("我的报名")).fetchSemanticsNodes().isNotEmpty()

/** From the app's start (an agreed user), the home tab once its welfare block has loaded. */
internal fun AndroidComposeTestRule<*, MainActivity>.startAtHome() {
    settleUntil { services.storage.userId != null }
    settleUntil { has("discover-welfare-community") && has("discover-carousel") }
}

/** Turns the carousel to the slide of [bannerId] at [index] and taps it. */
internal fun AndroidComposeTestRule<*, MainActivity>.tapBanner(index: Int, bannerId: String) {
    onNodeWithTag("discover-carousel-dot-$index").performClick()
    settleUntil { has("discover-slide-$bannerId") }
    onNodeWithTag("discover-slide-$bannerId").performClick()
}
