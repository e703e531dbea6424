package cz.valbetia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Destination text field with a card listing at most six address suggestions below it.
@Composable
private fun NoAppDestinationInput(
    value: String,
    busy: Boolean,
    suggestionsLoading: Boolean,
    suggestions: List<AddressSuggestionApi>,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
    onSuggestionSelect: (AddressSuggestionApi) -> Unit
) {
    // Caps the list at six entries, so ten suggestions show the first six. Shorter lists,
    // including empty, pass through unchanged.
    val visibleSuggestions = suggestions.take(6)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Cílová destinace",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(Modifier.height(6.dp))

        Box(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Input is blocked while busy. Container, indicator and text colours match across
            // focused, unfocused and disabled states, so disabling it changes no colours.
            TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                placeholder = noAppPlaceholder,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    disabledContainerColor = Color.White,
                    focusedIndicatorColor = Color(0xFFCBD5E1),
                    unfocusedIndicatorColor = Color(0xFFCBD5E1),
                    disabledIndicatorColor = Color(0xFFCBD5E1),
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    disabledTextColor = Color.Black,
                    cursorColor = Color.Black
                )
            )
        }

        // The card also shows while loading with no results yet, so the loading state stays
        // visible. With no load and an empty list, both the card and its spacer are skipped,
        // leaving no gap.
        if (suggestionsLoading || visibleSuggestions.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(0.dp)
            ) {
                // The card's column scope is passed along so the rows lay out inside this card.
                noAppDestinationInputCardContent(suggestionsLoading, visibleSuggestions, onSuggestionSelect, this)
            }
        }
    }
}
