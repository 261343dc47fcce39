/*
 * Defines a light and a dark Material 3 color scheme and a composable that hands one of them to
 * MaterialTheme. The choice follows the system dark-mode setting, and every composable nested in
 * WalletTheme reads its colors from the chosen scheme. The two schemes mirror each other: the same
 * blues and neutrals reappear in swapped roles.
 */
package raltevio.wallet

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary and surfaceTint in the dark scheme, and inversePrimary in the light one.
 */
private val Blue80 = Color(0xFFA9C7F5)
/**
 * Primary and surfaceTint in the light scheme, and inversePrimary in the dark one, so each blue is
 * the other's inverse.
 */
private val Blue40 = Color(0xFF1F5FAD)

/**
 * Secondary and tertiary are given identical colors here, so components drawn in either role look
 * the same. Any role not listed keeps lightColorScheme's default.
 */
private val LightColors = lightColorScheme(
    primary = Blue40,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7E3F8),
    onPrimaryContainer = Color(0xFF0B2A52),
    secondary = Color(0xFF5B5E64),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3E4E8),
    onSecondaryContainer = Color(0xFF1B1C1F),
    tertiary = Color(0xFF5B5E64),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFE3E4E8),
    onTertiaryContainer = Color(0xFF1B1C1F),
    background = Color(0xFFFBFBFC),
    onBackground = Color(0xFF1B1C1F),
    surface = Color(0xFFFBFBFC),
    onSurface = Color(0xFF1B1C1F),
    surfaceVariant = Color(0xFFE1E2E6),
    onSurfaceVariant = Color(0xFF44474D),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF5F5F7),
    surfaceContainer = Color(0xFFEFEFF2),
    surfaceContainerHigh = Color(0xFFE9E9EC),
    surfaceContainerHighest = Color(0xFFE3E3E6),
    surfaceBright = Color(0xFFFBFBFC),
    surfaceDim = Color(0xFFDADBDE),
    surfaceTint = Blue40,
    inverseSurface = Color(0xFF303134),
    inverseOnSurface = Color(0xFFF1F1F4),
    inversePrimary = Blue80,
    outline = Color(0xFF74777D),
    outlineVariant = Color(0xFFC4C6CC),
)

/**
 * Reuses light-scheme colors in flipped roles, for example light onPrimaryContainer becomes
 * onPrimary here and light inverseSurface becomes inverseOnSurface.
 */
private val DarkColors = darkColorScheme(
    primary = Blue80,
    onPrimary = Color(0xFF0B2A52),
    primaryContainer = Color(0xFF17457F),
    onPrimaryContainer = Color(0xFFD7E3F8),
    secondary = Color(0xFFC4C6CC),
    onSecondary = Color(0xFF2D3035),
    secondaryContainer = Color(0xFF44474D),
    onSecondaryContainer = Color(0xFFE3E4E8),
    tertiary = Color(0xFFC4C6CC),
    onTertiary = Color(0xFF2D3035),
    tertiaryContainer = Color(0xFF44474D),
    onTertiaryContainer = Color(0xFFE3E4E8),
    background = Color(0xFF131416),
    onBackground = Color(0xFFE3E3E6),
    surface = Color(0xFF131416),
    onSurface = Color(0xFFE3E3E6),
    surfaceVariant = Color(0xFF44474D),
    onSurfaceVariant = Color(0xFFC4C6CC),
    surfaceContainerLowest = Color(0xFF0E0F11),
    surfaceContainerLow = Color(0xFF1B1C1F),
    surfaceContainer = Color(0xFF1F2023),
    surfaceContainerHigh = Color(0xFF2A2A2D),
    surfaceContainerHighest = Color(0xFF353538),
    surfaceBright = Color(0xFF39393C),
    surfaceDim = Color(0xFF131416),
    surfaceTint = Blue80,
    inverseSurface = Color(0xFFE3E3E6),
    inverseOnSurface = Color(0xFF303134),
    inversePrimary = Blue40,
    outline = Color(0xFF8E9197),
    outlineVariant = Color(0xFF44474D),
)

@Composable
fun WalletTheme(content: @Composable () -> Unit) {
    // Only colors are set, so typography and shapes stay at MaterialTheme defaults.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
