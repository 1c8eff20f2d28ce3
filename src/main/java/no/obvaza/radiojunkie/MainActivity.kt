/*
 * The launcher activity: gets the app's RadioViewModel and shows the main screen.
 */
package no.obvaza.radiojunkie

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import no.obvaza.radiojunkie.ui.RadioScreen
import no.obvaza.radiojunkie.ui.RadioViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: RadioViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RadioScreen(viewModel) }
    }
}
