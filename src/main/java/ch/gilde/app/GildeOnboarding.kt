/*
 * Builds the pre-sign-in flow: GildeOnboarding pages through three intro steps in a
 * HorizontalPager, with a page counter and progress bars driven by the pager's current page, and
 * on the last page offers provider buttons, e-mail sign-in or browsing without an account.
 * Choosing e-mail sets a remembered flag so the same composable renders GildeEmailLogin instead,
 * and that screen's back action clears the flag again. GildeEmailLogin keeps its own form state
 * and runs two suspend steps in order against the shared GildeModel: request a code, then verify
 * it. The flow is left through onContinue, either directly or once the model reports a non-null
 * userId, and while it is composed both system bars use their non-light appearance.
 */
package ch.gilde.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch

/**
 * E-mail sign-in with a one-time code: request a code, then enter it to sign in.
 */
@Composable
fun GildeEmailLogin(vm: GildeModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Coroutines for requestCode and verifyCode are launched in this composition's scope, so they
    // are cancelled if the login screen leaves composition mid-call.
    val scope = rememberCoroutineScope()
    // All form state is remembered only while this composable stays composed; going back to the
    // onboarding pages and choosing e-mail again starts with an empty form.
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Once true it stays true, so requesting a new code keeps the code field and the "Prüfe dein
    // Postfach" texts visible.
    var codeSent by remember { mutableStateOf(false) }
    // Guards both suspend steps against overlapping calls and drives the disabled state and "Bitte
    // warten" label of the send button.
    var loading by remember { mutableStateOf(false) }
    // Holds the message of the last failed call and is cleared at the start of each attempt; an
    // exception with a null message leaves nothing shown.
    var error by remember { mutableStateOf<String?>(null) }

    // Trims the address, does nothing while busy or without an '@', and marks the code as sent
    // only when requestEmailCode returns normally; any throwable becomes the error text and
    // loading is reset in finally either way.
    suspend fun requestCode() {
        val addr = email.trim()
        // Repeats the button's enabled check on the trimmed address, so a launch that slips past
        // the button still cannot send twice or send without '@'.
        if (loading || !addr.contains("@")) return
        loading = true
        error = null
        try {
            vm.requestEmailCode(addr)
            codeSent = true
        } catch (e: Throwable) {
            error = e.message
        } finally {
            loading = false
        }
    }

    suspend fun verifyCode() {
        val addr = email.trim()
        val token = code.trim()
        if (loading || addr.length !in 6..254 || token.length !in 6..8) return
        loading = true
        error = null
        try {
            // If this throws, the onBack below is skipped and the user stays on the code form with
            // the error shown.
            vm.verifyEmailCode(addr, token)
            // A confirmed session means the consumer is signed in: leave the
            // onboarding/login flow.
            onBack()
        } catch (e: Throwable) {
            error = e.message
        } finally {
            loading = false
        }
    }

    val ivory = Color(0xFFF2EBDD)
    val deep = Color(0xFF062E3B)

    // One color set is shared by the e-mail and code fields so both look the same on the dark
    // gradient.
    val field = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ivory,
        unfocusedTextColor = ivory,
        cursorColor = gildeGold,
        focusedBorderColor = gildeGold,
        unfocusedBorderColor = ivory.copy(alpha = 0.28f),
        focusedLabelColor = ivory,
        unfocusedLabelColor = ivory.copy(alpha = 0.65f),
    )

    // System back behaves like the arrow button; inside GildeOnboarding this clears showEmailLogin
    // and returns to the pages.
    BackHandler(onBack = onBack)

    // The gradient fills the whole screen while the safe-drawing insets padding keeps content
    // clear of the system bars and cutouts.
    Column(
        modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF073B4D), deep, Color(0xFF041F2B))))
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 12.dp, end = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Zurück",
                    tint = ivory,
                )
            }
            // The weighted spacer takes the remaining width, pushing the logo to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            Image(
                painter = painterResource(R.drawable.gilde_logo),
                contentDescription = "Gilde Restaurants",
                modifier = Modifier
                    .width(118.dp)
                    .height(50.dp),
                colorFilter = ColorFilter.tint(ivory),
            )
        }

        // Scrolls vertically so the form stays reachable on short screens or when the keyboard
        // takes space.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 30.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            GildeOverline("DEIN KONTO")
            // Headline and the text below switch once a code has been requested.
            Text(
                if (codeSent) "Prüfe dein\nPostfach." else "Dein Zugang\nzur Gilde.",
                color = ivory,
                fontSize = 38.sp,
                fontFamily = FontFamily.Serif,
                lineHeight = 42.sp,
            )
            Text(
                if (codeSent) {
                    "Gib den Code aus deiner E-Mail ein."
                } else {
                    "Ein einmaliger Code genügt. So bleiben Lieblingsorte, Besuche und Notizen bei dir."
                },
                color = ivory.copy(alpha = 0.74f),
                fontSize = 15.sp,
                lineHeight = 23.sp,
            )
            Spacer(Modifier.height(10.dp))

            // Sign-in uses a one-time code sent by e-mail, so there is no password field.
            OutlinedTextField(
                email,
                { email = it.take(254) },
                Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = ivory),
                label = { Text("E-Mail") },
                singleLine = true,
                colors = field,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )

            // Uses the untrimmed text, unlike requestCode; the 254-character cap is applied
            // earlier in the e-mail field's onValueChange.
            val canSend = !loading && email.contains("@")
            Button(
                onClick = { scope.launch { requestCode() } },
                Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = canSend,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ivory,
                    contentColor = deep,
                ),
            ) {
                // Label priority: loading wins, then a resend label after the first code, e.g.
                // codeSent true and loading false gives "Neuen Code senden".
                val sendLabel = when {
                    loading -> "Bitte warten …"
                    codeSent -> "Neuen Code senden"
                    else -> "Code senden"
                }
                Text(sendLabel)
            }

            // The code field and sign-in button appear only after a code request succeeded.
            if (codeSent) {
                // Input keeps digits only and at most 8 of them, so pasting "12 34-56" stores
                // "123456"; the NumberPassword keyboard offers digits only.
                OutlinedTextField(
                    code,
                    { code = it.filter(Char::isDigit).take(8) },
                    Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = ivory),
                    label = { Text("Code") },
                    singleLine = true,
                    colors = field,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // The 6 to 8 length matches the token range checked in verifyCode, so the button
                // is only enabled for codes that range accepts.
                val canVerify = !loading && code.length in 6..8
                Button(
                    onClick = { scope.launch { verifyCode() } },
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = canVerify,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ivory,
                        contentColor = deep,
                    ),
                ) {
                    Icon(Icons.Default.ArrowForward, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Anmelden")
                }
            }

            // Shows the last error below the form; a new attempt clears it first.
            error?.let {
                Text(it, color = ivory.copy(alpha = 0.80f), fontSize = 14.sp)
            }
        }
    }
}

/**
 * Shows the three onboarding pages or, when chosen, the e-mail sign-in in their place, and calls
 * onContinue either when the user skips signing in or when the model reports a signed-in user.
 */
@Composable
fun GildeOnboarding(vm: GildeModel, onContinue: () -> Unit, modifier: Modifier = Modifier) {
    // When set, the e-mail sign-in replaces the onboarding pages.
    var showEmailLogin by remember { mutableStateOf(false) }

    // Three pages: the pageCount, the three progress bars, the "/ 03" text, the currentPage < 2
    // check and the when branches below must all change together.
    val pager = rememberPagerState(pageCount = { 3 })
    val scope = rememberCoroutineScope()
    // Haptic feedback is played on the "Weiter" and "Zur Anmeldung" taps before paging.
    val haptic = LocalHapticFeedback.current
    // LocalActivity can be null, for example in a preview; then window is null and the bar
    // appearance is left unchanged.
    val activity = LocalActivity.current
    val window = activity?.window
    // SideEffect runs after every successful composition, so the non-light bar appearance is
    // reapplied on each recomposition.
    SideEffect {
        if (window != null) {
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
        }
    }
    // Keyed on window, so a different window first disposes and resets the old one. On leaving,
    // both bars go back to dark icons for the light screens that follow.
    DisposableEffect(window) { LightBarsDisposable(window) }

    // A confirmed identity means the consumer is logged in: the onboarding is done.
    val userId = vm.userId
    // Restarts whenever userId changes and reads vm.userId again when it runs; if a user is
    // already set on first composition, onContinue is called right away. Placed before the early
    // return, it stays active while the e-mail login is shown, so a successful verification also
    // ends the onboarding here.
    LaunchedEffect(userId) {
        if (vm.userId != null) onContinue()
    }

    // The early return comes after the pager state and the effects, so those stay remembered and
    // active; returning from e-mail login shows the pager on the page it was left on.
    if (showEmailLogin) {
        GildeEmailLogin(vm, onBack = { showEmailLogin = false }, modifier = modifier)
        return
    }

    val ivory = Color(0xFFF2EBDD)
    val deep = Color(0xFF062E3B)

    // The Box carries the full-screen gradient; the inner Column adds the safe-drawing insets so
    // the gradient still reaches behind the system bars.
    Box(
        modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF073B4D), deep, Color(0xFF041F2B)))),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 28.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Image(
                    painter = painterResource(R.drawable.gilde_logo),
                    contentDescription = "Gilde Restaurants",
                    modifier = Modifier
                        .width(142.dp)
                        .height(62.dp),
                    colorFilter = ColorFilter.tint(ivory),
                )
                // The leading zero is literal text: page index 0 shows "01 / 03" and index 2 shows
                // "03 / 03".
                Text(
                    "0${pager.currentPage + 1} / 03",
                    color = ivory.copy(alpha = 0.68f),
                    fontSize = 12.sp,
                    letterSpacing = 1.6.sp,
                )
            }

            Row(
                Modifier.padding(top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The bar for the current page is 34dp wide and tinted gold, the others are 16dp
                // and faint ivory.
                repeat(3) { index ->
                    Box(
                        Modifier
                            .width(if (index == pager.currentPage) 34.dp else 16.dp)
                            .height(2.dp)
                            .background(
                                if (index == pager.currentPage) gildeGold else ivory.copy(alpha = 0.22f),
                            ),
                    )
                }
            }

            // weight(1f) gives the pager all height left between the header and the buttons.
            HorizontalPager(pager, Modifier.weight(1f)) { page ->
                when (page) {
                    0 -> GildeWelcomeStep(ivory)
                    // The restaurant count is read from the model on each composition of this
                    // page.
                    1 -> GildeDiscoverStep(ivory, vm.restaurants.size)
                    else -> GildeAccountStep(ivory)
                }
            }

            // Pages 0 and 1 show navigation buttons; the last page replaces them with the sign-in
            // choices.
            if (pager.currentPage < 2) {
                Button(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        scope.launch {
                            // Scrolls one page forward from the current page with a 520 ms eased
                            // animation.
                            pager.animateScrollToPage(
                                pager.currentPage + 1,
                                animationSpec = tween(durationMillis = 520, easing = FastOutSlowInEasing),
                            )
                        }
                    },
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(17.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ivory, contentColor = deep),
                ) {
                    Text("Weiter", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    Spacer(Modifier.width(10.dp))
                    Icon(Icons.Default.ArrowForward, null, Modifier.size(15.dp))
                }
                // Jumps straight to the last page with the pager's default animation.
                TextButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        scope.launch { pager.animateScrollToPage(2) }
                    },
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                ) { Text("Zur Anmeldung", color = ivory.copy(alpha = 0.72f)) }
            } else {
                // Social sign-in buttons appear only for the providers enabled in the config.
                if ("google" in vm.config.providers) {
                    // vm.login is called directly from the click, not awaited; this screen only
                    // moves on through the userId LaunchedEffect above.
                    Button(
                        onClick = { vm.login("google") },
                        Modifier
                            .fillMaxWidth()
                            .height(49.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ivory,
                            contentColor = deep,
                        ),
                    ) {
                        Icon(Icons.Default.PersonAdd, null, Modifier.size(15.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("Mit Google fortfahren", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // Apple uses an outlined button with a brighter border than the e-mail button so
                // the two stay distinct.
                if ("apple" in vm.config.providers) {
                    OutlinedButton(
                        onClick = { vm.login("apple") },
                        Modifier
                            .fillMaxWidth()
                            .height(49.dp),
                        shape = RoundedCornerShape(16.dp),
                        border = BorderStroke(1.dp, ivory.copy(alpha = 0.55f)),
                    ) {
                        Text("Mit Apple fortfahren", color = ivory)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // Offered regardless of vm.config.providers, so the last page always has at least
                // this sign-in option.
                OutlinedButton(
                    onClick = { showEmailLogin = true },
                    Modifier
                        .fillMaxWidth()
                        .height(49.dp),
                    shape = RoundedCornerShape(16.dp),
                    border = BorderStroke(1.dp, ivory.copy(alpha = 0.28f)),
                ) {
                    Text("Mit E-Mail fortfahren", color = ivory)
                }
                // Leaves the onboarding without signing in by calling onContinue directly.
                TextButton(
                    onClick = onContinue,
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 7.dp),
                ) {
                    Text("Ohne Konto entdecken", color = ivory.copy(alpha = 0.74f))
                }
            }
        }
    }
}

/**
 * First page: crown inside two faint rings, then the welcome texts.
 */
@Composable
private fun GildeWelcomeStep(ivory: Color) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(240.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Box children are drawn in order on the same center, so the larger ring, the smaller
            // ring and the crown nest inside each other.
            Box(Modifier.size(218.dp).border(1.dp, ivory.copy(alpha = 0.15f), CircleShape))
            Box(Modifier.size(164.dp).border(1.dp, ivory.copy(alpha = 0.10f), CircleShape))
            Image(
                painter = painterResource(R.drawable.gilde_crown),
                contentDescription = "Gilde-Krone",
                modifier = Modifier
                    .width(86.dp)
                    .height(66.dp),
                colorFilter = ColorFilter.tint(gildeGold),
            )
        }
        GildeOverline("WILLKOMMEN BEI DER GILDE")
        Spacer(Modifier.height(15.dp))
        Text(
            "Die Schweiz.\nEin guter Tisch.",
            color = ivory,
            fontSize = 39.sp,
            fontFamily = FontFamily.Serif,
            lineHeight = 43.sp,
        )
        Spacer(Modifier.height(13.dp))
        Text(
            "Besondere Gastgeber entdecken. In deiner Nähe und überall im Land.",
            color = ivory.copy(alpha = 0.75f),
            fontSize = 15.sp,
            lineHeight = 23.sp,
        )
    }
}

/**
 * Second page: a framed card with the number of restaurants, or the word "GILDE" when the count is
 * 0, e.g. 0 shows "GILDE" at 62sp and 48 shows "48" at 92sp.
 */
@Composable
private fun GildeDiscoverStep(ivory: Color, restaurantCount: Int) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .border(1.dp, ivory.copy(alpha = 0.19f), RoundedCornerShape(26.dp))
                .padding(24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Its own align overrides the Box's TopStart content alignment, vertically centering
            // the number while the crown and "SCHWEIZWEIT" sit in the corners.
            Column(Modifier.align(Alignment.CenterStart)) {
                Text(
                    text = if (restaurantCount == 0) "GILDE" else restaurantCount.toString(),
                    color = ivory,
                    fontSize = if (restaurantCount == 0) 62.sp else 92.sp,
                    fontFamily = FontFamily.Serif,
                    lineHeight = 92.sp,
                )
                Text(
                    "GILDE RESTAURANTS",
                    color = gildeGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 2.sp,
                )
            }
            Image(
                painter = painterResource(R.drawable.gilde_crown),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .width(32.dp)
                    .height(25.dp),
                colorFilter = ColorFilter.tint(gildeGold),
            )
            Text(
                "SCHWEIZWEIT",
                Modifier.align(Alignment.BottomEnd),
                color = ivory.copy(alpha = 0.52f),
                fontSize = 10.sp,
                letterSpacing = 1.6.sp,
            )
        }
        Spacer(Modifier.height(32.dp))
        GildeOverline("ENTDECKEN")
        Spacer(Modifier.height(15.dp))
        Text(
            "Gute Adressen.\nGanz nah.",
            color = ivory,
            fontSize = 39.sp,
            fontFamily = FontFamily.Serif,
            lineHeight = 43.sp,
        )
        Spacer(Modifier.height(13.dp))
        Text(
            "Suche nach Ort, Kanton oder Küche. Der Gourmet Guide begleitet dich dabei.",
            color = ivory.copy(alpha = 0.75f),
            fontSize = 15.sp,
            lineHeight = 23.sp,
        )
    }
}

/**
 * Last page: heading, short text and three benefit rows above the sign-in buttons drawn by
 * GildeOnboarding.
 */
@Composable
private fun GildeAccountStep(ivory: Color) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
        GildeOverline("DEIN PERSÖNLICHER GUIDE")
        Spacer(Modifier.height(14.dp))
        Text(
            "Genuss, der\nbei dir bleibt.",
            color = ivory,
            fontSize = 38.sp,
            fontFamily = FontFamily.Serif,
            lineHeight = 42.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Mit deinem Konto wird die Gilde zu deinem eigenen Guide.",
            color = ivory.copy(alpha = 0.75f),
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(24.dp))
        GildeBenefit(Icons.Default.FavoriteBorder, "Lieblingsorte merken", ivory)
        GildeBenefit(Icons.Default.CheckCircleOutline, "Besuche festhalten", ivory)
        GildeBenefit(Icons.Default.CreditCard, "Gilde-Karte im Blick", ivory)
    }
}

/**
 * Gold, small, widely spaced caption style shared by the headings of all three pages and the
 * e-mail login.
 */
@Composable
private fun GildeOverline(text: String) {
    Text(
        text,
        color = gildeGold,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 2.sp,
    )
}

/**
 * One benefit row of fixed 43dp height with a gold icon and an ivory label, so the three rows line
 * up evenly.
 */
@Composable
private fun GildeBenefit(icon: ImageVector, label: String, ivory: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(43.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = gildeGold)
        Text(label, color = ivory, fontSize = 14.sp)
    }
}
