package cz.valbetia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Suggestion list of the destination input: loading hint, clickable suggestions separated by
// thin dividers, and the search provider attribution at the bottom.
@Composable
private fun SuggestionsColumn(
    suggestionsLoading: Boolean,
    visibleSuggestions: List<AddressSuggestionApi>,
    onSuggestionSelect: (AddressSuggestionApi) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The hint sits above the current suggestions rather than replacing them, so old results
        // stay visible while loading.
        if (suggestionsLoading) {
            Text(
                text = "Načítám návrhy…",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = Color(0xFF374151),
                style = MaterialTheme.typography.bodySmall
            )
        }

        visibleSuggestions.forEachIndexed { index, suggestion ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) stretches the label across the free row width. Because clickable
                    // comes before padding, the padded area also accepts taps.
                    Text(
                        text = suggestion.label,
                        modifier = Modifier
                            .weight(1f)
                            .clickable {
                                onSuggestionSelect(suggestion)
                            }
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        color = Color.Black,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Start
                    )
                }
            }
            // Dividers go only between items, never after the last one. An empty list has a
            // lastIndex of -1 and a single item has 0, so neither draws any divider.
            if (index < visibleSuggestions.lastIndex) {
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xFFE5E7EB))
                )
            }
        }
        // The attribution is always drawn, even when nothing is loading and the list is empty.
        Text(
            text = "Hledají Mapy.com",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color(0xFF6B7280),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.End
        )
    }
}
