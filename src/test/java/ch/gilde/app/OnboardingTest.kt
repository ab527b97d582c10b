/*
 * Walks MainActivity through its three onboarding pages without signing in, against the backend
 * that BackendRule starts, until a restaurant from the catalog shows. It then checks the window's
 * light-status-bar appearance, which gives dark icons.
 */
package ch.gilde.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * Order 0 starts the backend before the order-1 rule launches MainActivity, so the app's first
     * catalog request finds a running server.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun threePagesThenTheList() {
        compose.onNodeWithText("WILLKOMMEN BEI DER GILDE").assertExists()
        compose.onNodeWithText("Weiter").performClick()
        compose.onNodeWithText("ENTDECKEN").assertExists()
        compose.onNodeWithText("Zur Anmeldung").performClick()
        compose.onNodeWithText("DEIN PERSÖNLICHER GUIDE").assertExists()
        compose.onNodeWithText("Ohne Konto entdecken").performClick()
        compose.onNodeWithText("Seehus am Quai").assertExists()
        // Dark status-bar icons again over the light list.
        val window = compose.activity.window
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }
}
