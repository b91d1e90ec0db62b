/*
 * Kit pieces the reading subscriptions and the reading search name: the top bar (AppNavBar), a
 * lazy list, the error with its retry (ErrorState), the content width, the loading state, the
 * search bar (SearchNavBar, whose back arrow takes the bar's clear call), the text and error
 * objects called as functions, the result card (the directory card of one article) and the list's
 * container.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import app.model.ReadingEntry

@Composable
fun ActionBar(title: String, onBack: (() -> Unit)?) {
    AppNavBar(title = title, onBack = onBack)
}

@Composable
fun AppLazyColumn(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: LazyListScope.() -> Unit,
) {
    LazyColumn(modifier = modifier, contentPadding = contentPadding, verticalArrangement = verticalArrangement, content = content)
}

@Composable
fun ErrorRetry(onRetry: () -> Unit, message: String) {
    ErrorState(message = message, onRetry = onRetry)
}

fun Modifier.maxContentWidth(): Modifier = contentWidth()

/** The empty state while loading: the loading mark in its place. */
@Composable
fun EmptyState(title: String?, loading: Boolean, modifier: Modifier = Modifier) {
    if (loading) ReadingIcon.Loading() else EmptyState(title = title, modifier = modifier)
}

@Composable
fun SearchBar(
    searchText: String,
    placeholder: String,
    onSearchTextChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onClearSearch: () -> Unit,
) {
    SearchNavBar(keyword = searchText, placeholder = placeholder, onKeywordChange = onSearchTextChange, onSubmit = onSearch, onBack = onClearSearch)
}

@Composable
operator fun AppText2.invoke(
    text: String,
    color: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    AppText(text, modifier, color = color, style = style, textAlign = textAlign)
}

@Composable
operator fun EmptyState2.invoke(message: String, onRetry: () -> Unit) {
    ErrorState(message = message, onRetry = onRetry)
}

@Composable
fun ClickableCard(entry: ReadingEntry, onClick: () -> Unit) {
    directoryArticle(entry = entry, onClick = onClick)
}

fun Modifier.listContainer(): Modifier = fillMaxSize().contentWidth()
