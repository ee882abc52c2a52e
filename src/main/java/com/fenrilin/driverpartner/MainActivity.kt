/*
 * Builds the main Compose screen for a driver companion app. The screen has a control card for the
 * driver name and the service switch, and a settings card that shows the distance tracked by
 * LocationService. MainActivity owns the screen state as mutableState fields. MainScreen reads
 * those fields and passes them to MainControlGroup and SettingsGroupBox, which report user actions
 * back through callbacks such as onEnabledChange and onCopyClick. The name and the on/off flag are
 * stored in the "app_data" SharedPreferences: they are read once in onCreate and written only when
 * the name is saved or the switch changes. Switching on must pass a name check, a location check
 * and a version check, while switching off stops LocationService at once.
 */
package com.fenrilin.driverpartner

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.fenrilin.driverpartner.ComposableSingletonsMainActivityKt as Parts
import com.fenrilin.driverpartner.ui.theme.DriverPartnerTheme
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Shows a snapshot of LocationService.liveDistance with a confirmed reset, plus help and language
 * buttons that only forward clicks to the caller. The only state it owns is the distance snapshot
 * and its own dialog flag.
 */
@Composable
fun SettingsGroupBox(onHelpClick: () -> Unit, onLanguageClick: () -> Unit) {
    val context = LocalContext.current
    // Spacing is a share of screen height rather than a fixed value. For example, an 800 dp tall
    // screen gives cardSpacing = 0.02 × 800 = 16 dp.
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.toFloat()

    // Seeded with the current liveDistance so the first frame shows a real value instead of 0
    // until the first poll tick.
    val totalDistance = remember { mutableFloatStateOf(LocationService.liveDistance) }
    var showDialog by remember { mutableStateOf(false) }

    // Refresh the displayed distance from the service every second
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one loop starts when the card enters composition and is cancelled when
        // it leaves. Changes in the service therefore appear up to a second late.
        while (true) {
            totalDistance.floatValue = LocationService.liveDistance
            delay(1000)
        }
    }

    // Confirming calls resetDistance and also zeroes the local snapshot, so the card shows 0 at
    // once instead of waiting up to a second for the next poll.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(stringResource(R.string.reset), fontWeight = FontWeight.Bold) },
            text = { Text(stringResource(R.string.reset_warn)) },
            confirmButton = {
                Button(onClick = { LocationService.resetDistance(context); totalDistance.floatValue = 0f; showDialog = false }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF44336))) { Text(stringResource(R.string.reset), color = Color.White) }
            },
            dismissButton = { Button(onClick = { showDialog = false }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEEEEEE))) { Text(stringResource(R.string.cancel), color = Color.Black) } },
            shape = RoundedCornerShape(24.dp),
            containerColor = Color.White
        )
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp).padding(top = 8.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Width measured against a 350 dp baseline, then clamped. A 300 dp card gives 0.857. A
            // 280 dp card gives 0.8, which is raised to 0.85. A 560 dp card gives 1.6, which is
            // capped at 1.4.
            val scaleFactor = (maxWidth.value / 350f).coerceIn(0.85f, 1.4f)
            // Unlike distVerPad below, this value is not clamped, so very tall screens get
            // proportionally larger gaps.
            val cardSpacing = 0.02f * screenHeightDp

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = cardSpacing.dp),
                verticalArrangement = Arrangement.spacedBy(cardSpacing.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Distance Box - Scale
                val distVerPad = (0.008f * screenHeightDp).coerceIn(4f, 10f)
                // Vertical padding is 0.8% of screen height, kept between 4 and 10 dp. An 800 dp
                // screen gives 6.4 dp.
                Box(modifier = Modifier.background(Brush.horizontalGradient(listOf(Color(0xFF00ACC1), Color(0xFF00838F))), RoundedCornerShape(50)).padding(horizontal = 16.dp, vertical = distVerPad.dp).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.MyLocation, null, modifier = Modifier.size(18.dp * scaleFactor), tint = Color.White)
                            Text(stringResource(R.string.todays_distance), color = Color.White, fontSize = 14.sp * scaleFactor, fontWeight = FontWeight.Bold)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Locale.ENGLISH keeps Western digits and a '.' decimal point even
                            // when the app runs in Bengali. The resource format receives
                            // liveDistance divided by 1000, so 12345f is passed as 12.345f.
                            Text(String.format(Locale.ENGLISH, stringResource(R.string.dist), totalDistance.floatValue / 1000f), color = Color.White, fontSize = 18.sp * scaleFactor, fontWeight = FontWeight.Black)
                            // The refresh icon only opens the confirmation dialog, so one tap
                            // cannot wipe the distance.
                            IconButton(onClick = { showDialog = true }, modifier = Modifier.size(30.dp * scaleFactor)) {
                                Icon(Icons.Default.Refresh, stringResource(R.string.reset), modifier = Modifier.size(20.dp * scaleFactor), tint = Color.White.copy(alpha = 0.8f))
                            }
                        }
                    }
                }

                // Accuracy Help Button - Scale
                OutlinedButton(
                    onClick = onHelpClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF1976D2)),
                    border = androidx.compose.foundation.BorderStroke(1.5.dp, Color(0xFF1976D2).copy(alpha = 0.6f))
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Icon(imageVector = Icons.Default.HelpOutline, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(stringResource(R.string.acc_help_btn), fontWeight = FontWeight.Bold, fontSize = 13.sp * scaleFactor)
                    }
                }

                // Language Toggle Button
                val currentLanguage = LocaleHelper.getSelectedLanguage(context)
                // The stored language is compared only with "English". Any other value, including
                // an unknown one, shows the Bengali label, which matches the two codes
                // chooseLanguage writes.
                OutlinedButton(
                    onClick = onLanguageClick,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF00ACC1)),
                    border = androidx.compose.foundation.BorderStroke(1.5.dp, Color(0xFF00ACC1).copy(alpha = 0.6f))
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Icon(imageVector = Icons.Default.Language, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Language / ভাষা: ${if (currentLanguage == "English") "English" else "বাংলা"}", fontWeight = FontWeight.Bold, fontSize = 13.sp * scaleFactor)
                    }
                }
            }
        }
    }
}


/**
 * Stateless: every value and callback comes from the caller. Typed text is uppercased before it
 * reaches onNameChange, so the stored name is always uppercase.
 */
@Composable
fun MainControlGroup(
    actualId: String,
    name: String, onNameChange: (String) -> Unit, enabled: Boolean, isVerifying: Boolean,
    focusRequester: FocusRequester, onEnabledChange: (Boolean) -> Unit, onCopyClick: () -> Unit
) {
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.toFloat()

    // One transition drives both pulses. Each animation takes 600 ms and then reverses, so a full
    // cycle lasts 1.2 s. The transition keeps running even when no element currently uses its
    // values.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Scale swings between 1.0 and 1.08 and is used for the pulsing name box and the OFF switch
    // box.
    val iconScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ), label = "scale"
    )

    // Alpha swings between 0.2 and 1.0 and fades the orange-to-amber glow borders in and out.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ), label = "alpha"
    )

    val isNameBlank = name.isBlank()
    // The OFF box blinks only when the name is filled, the service is off and no check is running.
    // A blank name makes the name box pulse instead, so at most one of the two elements pulses at
    // a time.
    val showOFF_WithBlink = !enabled && !isVerifying && !isNameBlank

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        val cardSpacing = 0.02f * screenHeightDp

        // Vertical padding is 2.5% of screen height, kept between 8 and 24 dp. An 800 dp screen
        // gives 20 dp.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = (0.025f * screenHeightDp).coerceIn(8f, 24f).dp), verticalArrangement = Arrangement.spacedBy(cardSpacing.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                val screenWidth = this.maxWidth
                // Content width is 95% of the available width, capped at 600 dp. A 400 dp card
                // gives 380 dp, and a 1000 dp card gives 600 dp.
                val boxWidth = (screenWidth * 0.95f).coerceAtMost(600.dp)
                // Same 350 dp baseline as SettingsGroupBox, but capped at 1.5 instead of 1.4, so
                // text here can grow slightly larger on wide screens.
                val scaleFactor = (screenWidth.value / 350f).coerceIn(0.85f, 1.5f)

                Column(verticalArrangement = Arrangement.spacedBy(cardSpacing.dp), horizontalAlignment = Alignment.CenterHorizontally) {

                    Box(modifier = Modifier.width(boxWidth).background(Brush.horizontalGradient(listOf(Color(0xFF00ACC1), Color(0xFF00838F))), RoundedCornerShape(12.dp)).border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(12.dp)).padding(vertical = (0.01f * screenHeightDp).coerceIn(4f, 12f).dp), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(text = stringResource(R.string.device), style = TextStyle(color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp * scaleFactor, fontWeight = FontWeight.Bold))
                            Text(text = actualId, style = TextStyle(color = Color.White, fontSize = 16.sp * scaleFactor, fontWeight = FontWeight.Black))
                        }
                    }

                    // --- প্রফেশনাল ডায়নামিক টেক্সট সাইজিং লজিক ---
                    val containerHeight = (0.06f * screenHeightDp).coerceIn(58f, 90f).dp
                    // An empty name gets a pulsing glow border to draw attention to the field
                    Box(
                        modifier = Modifier.width(boxWidth).height(containerHeight).then(
                            if (isNameBlank) Modifier.scale(iconScale).border(3.dp, Brush.horizontalGradient(listOf(Color(0xFFFF5722).copy(alpha = glowAlpha), Color(0xFFFFC107).copy(alpha = glowAlpha))), RoundedCornerShape(8.dp)) else Modifier
                        )
                    ) {
                        // Font size follows box height. The height is 6% of screen height, kept
                        // between 58 and 90 dp. An 800 dp screen gives 48, which is raised to 58
                        // dp, so the font is 17.4 sp. While the name is blank, the field's own
                        // borders are transparent so only the outer glow shows. focusRequester
                        // lets onCopyClick and onEnabledChange jump here when the name is missing.
                        OutlinedTextField(
                            value = name, onValueChange = { onNameChange(it.uppercase()) }, modifier = Modifier.fillMaxSize().focusRequester(focusRequester),
                            textStyle = LocalTextStyle.current.copy(
                                fontSize = (containerHeight.value * 0.30f).sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            ),
                            label = { Text(stringResource(R.string.driver_name_lbl)) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                unfocusedBorderColor = if (isNameBlank) Color.Transparent else MaterialTheme.colorScheme.outline,
                                focusedBorderColor = if (isNameBlank) Color.Transparent else MaterialTheme.colorScheme.primary
                            )
                        )
                    }

                    // contentPadding is zero so the gradient Box fills the whole button. The
                    // height is 5.5% of screen height, kept between 40 and 64 dp.
                    Button(onClick = onCopyClick, modifier = Modifier.width(boxWidth).height((0.055f * screenHeightDp).coerceIn(40f, 64f).dp), shape = RoundedCornerShape(24.dp), contentPadding = PaddingValues(0.dp)) {
                        Box(modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xFF00C853), Color(0xFF1B5E20)))), contentAlignment = Alignment.Center) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                Icon(Icons.Default.ContentCopy, null, modifier = Modifier.size(18.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(stringResource(R.string.save_name), fontWeight = FontWeight.Bold, fontSize = (14.sp * scaleFactor))
                            }
                        }
                    }

                    // Green tint when on, orange tint when off. While blinking, the border
                    // thickens from 1.5 to 4 dp and the box scales with the pulse. The box height
                    // is 6.5% of screen height, kept between 52 and 80 dp.
                    Box(
                        modifier = Modifier.width(boxWidth).height((0.065f * screenHeightDp).coerceIn(52f, 80f).dp)
                            .scale(if (showOFF_WithBlink) iconScale else 1f)
                            .background(Color(if (enabled) 0xFFF1F8E9 else 0xFFFFF3E0), RoundedCornerShape(30.dp))
                            .border(
                                width = if (showOFF_WithBlink) 4.dp else 1.5.dp,
                                brush = Brush.horizontalGradient(
                                    when {
                                        // enabled is checked first. showOFF_WithBlink is false
                                        // whenever enabled is true, so this branch and the blink
                                        // branch never overlap.
                                        enabled -> listOf(Color(0xFF4CAF50), Color(0xFF81C784))
                                        showOFF_WithBlink -> listOf(Color(0xFFFF5722).copy(alpha = glowAlpha), Color(0xFFFFC107).copy(alpha = glowAlpha))
                                        else -> listOf(Color(0xFFFF9800), Color(0xFFFFB74D))
                                    }
                                ),
                                shape = RoundedCornerShape(30.dp)
                            )
                            .padding(horizontal = 12.dp)
                    ) {
                        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Icon(Icons.Default.PowerSettingsNew, null, modifier = Modifier.size(24.dp), tint = if (enabled) Color(0xFF2E7D32) else Color(0xFFE65100))
                            // Verifying takes priority in the label. onEnabledChange starts a
                            // check without setting enabled, so the switch stays unchecked while
                            // the label shows verifying.
                            val currentStatus = when { isVerifying -> stringResource(R.string.verifying); enabled -> stringResource(R.string.service_on); else -> stringResource(R.string.service_off) }

                            Text(text = currentStatus, modifier = Modifier.weight(1f), color = if (isVerifying) Color.Gray else if (enabled) Color(0xFF2E7D32) else Color(0xFFE65100), fontSize = (17.sp * scaleFactor), fontWeight = FontWeight.Black, textAlign = TextAlign.Center)

                            // A null onCheckedChange makes the Switch ignore taps during a check.
                            // This prevents a second version check, and prevents switching off,
                            // until isVerifying is cleared.
                            Switch(
                                checked = enabled,
                                onCheckedChange = if (!isVerifying) onEnabledChange else null,
                                modifier = Modifier.scale(0.85f),
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.White,
                                    checkedTrackColor = Color(0xFF4CAF50)
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Main screen: the trip-log drawer, the top bar, MainControlGroup and SettingsGroupBox, and the
 * dialogs they open. Switching on runs the version check; VersionCheckCallback does the rest.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned first thing in onCreate, so every handler below may use it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Holds ANDROID_ID, or an empty string when the system returns null. It is shown on screen and
     * copied together with the name.
     */
    private var actualId = ""
    /**
     * The state lives in the activity rather than in composition, so handlers and callbacks
     * outside Compose can change it. After recreate, only name and enabled are reloaded from
     * prefs. Every other flag starts false again.
     */
    private val name = mutableStateOf("")
    private val enabled = mutableStateOf(false)
    /**
     * True from the start of a version check. The activity passes this object into
     * VersionCheckCallback, which is the only shown place that can clear it afterwards.
     */
    private val isVerifying = mutableStateOf(false)
    private val showTrackingDialog = mutableStateOf(false)
    private val showGpsDialog = mutableStateOf(false)
    private val showPermissionDialog = mutableStateOf(false)
    private val showHelpDialog = mutableStateOf(false)
    private val showLanguageDialog = mutableStateOf(false)
    /**
     * One host is shared by the Scaffold, onCopyClick and VersionCheckCallback, so their messages
     * appear in the same place.
     */
    private val snackbarHostState = SnackbarHostState()
    private val focusRequester = FocusRequester()

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started. Only the fine-location result counts: granting only coarse location
     * still raises the permission dialog.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        showPermissionDialog.value = result[Manifest.permission.ACCESS_FINE_LOCATION] != true
    }

    /**
     * Wraps the base context with the saved language before any resources are resolved, so
     * stringResource uses that locale. chooseLanguage depends on this step running again after
     * recreate.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = LocaleHelper.getSelectedLanguage(newBase)
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang))
    }

    /**
     * True when the tracker check succeeded today: TargetAppTimerManager saves last_track_date as
     * yyyy-MM-dd.
     */
    fun isTrackedToday(context: Context): Boolean {
        // The check is exact string equality with today's date. When the key is missing, the ""
        // default never matches a formatted date, so the result is false.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        return context.getSharedPreferences("app_data", MODE_PRIVATE).getString("last_track_date", "") == today
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same "app_data" file as isTrackedToday, so saved_name, enabled and
        // last_track_date share one store.
        prefs = getSharedPreferences("app_data", MODE_PRIVATE)
        actualId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        name.value = prefs.getString("saved_name", "") ?: ""
        // Only the saved flag is restored. LocationService is not started or checked here, so the
        // switch shows the last stored choice.
        enabled.value = prefs.getBoolean("enabled", false)
        // Permission is requested only when fine location is missing. Both fine and coarse are
        // requested so the system can offer an approximate-only choice.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // MainScreen reads the fields above, so all of them must be set before content is set.
        setContent { DriverPartnerTheme { MainScreen() } }
    }

    /**
     * A blank name moves focus to the field and saves nothing. Otherwise the name is saved and
     * "NAME\nID" is copied, for example "DRIVER1\na1b2". The clip is labelled with the app name,
     * and the snackbar echoes the same text.
     */
    private fun onCopyClick() {
        if (name.value.isBlank()) {
            focusRequester.requestFocus()
            return
        }
        prefs.edit().putString("saved_name", name.value).apply()
        val copied = "${name.value}\n$actualId"
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), copied))
        // showSnackbar suspends until the message is dismissed, so it runs in lifecycleScope and
        // is cancelled if the activity is destroyed.
        lifecycleScope.launch { snackbarHostState.showSnackbar(copied) }
    }

    /**
     * Switching off always succeeds and takes effect at once. Switching on checks, in order, for a
     * name, then for enabled location services, then the version. Each failure returns early and
     * leaves enabled false.
     */
    private fun onEnabledChange(on: Boolean) {
        if (!on) {
            enabled.value = false
            prefs.edit().putBoolean("enabled", false).apply()
            stopService(Intent(this, LocationService::class.java))
            return
        }
        if (name.value.isBlank()) {
            focusRequester.requestFocus()
            return
        }
        // LocationManagerCompat reports whether location services are on across API levels. If
        // they are off, the dialog is shown and nothing retries afterwards: the driver must flip
        // the switch again.
        if (!LocationManagerCompat.isLocationEnabled(getSystemService(LocationManager::class.java))) {
            showGpsDialog.value = true
            return
        }
        // Set before the asynchronous check so the Switch is locked at once.
        isVerifying.value = true
        val verifier = LicenseVerifier()
        // The callback receives the state holders themselves rather than their values, so anything
        // it writes to isVerifying, enabled, name or showTrackingDialog shows up on screen
        // directly.
        verifier.checkVersion(this, VersionCheckCallback(lifecycleScope, prefs, this, isVerifying, this, verifier, actualId, showTrackingDialog, name, enabled, snackbarHostState))
    }

    /**
     * Reuses the accessibility service's timerManager when one exists. Otherwise it creates a new
     * TargetAppTimerManager for this activity.
     */
    private fun launchTracking() {
        (DriverAccessibilityService.timerManager ?: TargetAppTimerManager(this)).launchAndTrackApp(TrackingToastCallback(this))
    }

    /**
     * After setLocale, recreate builds a new activity that runs through attachBaseContext again,
     * which reads the choice back through LocaleHelper.getSelectedLanguage.
     */
    private fun chooseLanguage(language: String) {
        LocaleHelper.setLocale(this, language)
        recreate()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun MainScreen() {
        // Opening the drawer runs in a coroutine scope tied to this composition, because drawer
        // animation functions suspend.
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        ModalNavigationDrawer(drawerState = drawerState, drawerContent = Parts.tripLogDrawer) {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text(stringResource(R.string.title_driver_partner), fontWeight = FontWeight.Bold) },
                        navigationIcon = { IconButton(onClick = { scope.launch { openDrawer(drawerState) } }, content = Parts.menuIcon) },
                        actions = {
                            IconButton(onClick = { showHelpDialog.value = true }, content = Parts.helpIcon)
                            IconButton(onClick = { startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }, content = Parts.settingsIcon)
                        }
                    )
                },
                snackbarHost = { SnackbarHost(snackbarHostState, snackbar = Parts.roundedSnackbar) }
            ) { padding ->
                Column(
                    modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The name lambda updates state only. The name is written to prefs only when
                    // onCopyClick runs, so edits are lost on recreate until they are saved.
                    MainControlGroup(actualId, name.value, { name.value = it }, enabled.value, isVerifying.value, focusRequester, ::onEnabledChange, ::onCopyClick)
                    SettingsGroupBox(onHelpClick = { showHelpDialog.value = true }, onLanguageClick = { showLanguageDialog.value = true })
                }
            }
        }
        // Composed after the drawer. Each dialog reads its own flag, so several can show at once
        // if more than one flag is true.
        Dialogs()
    }

    @Composable
    private fun Dialogs() {
        // Confirming closes the dialog and opens the system location settings. Nothing re-runs
        // onEnabledChange when the driver returns.
        if (showGpsDialog.value) {
            AlertDialog(
                onDismissRequest = { showGpsDialog.value = false },
                title = Parts.gpsDisabledTitle, text = Parts.gpsDisabledText,
                confirmButton = { Button(onClick = { showGpsDialog.value = false; startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }, content = Parts.settingsLabel) },
                dismissButton = { TextButton(onClick = { showGpsDialog.value = false }, content = Parts.cancelLabel) }
            )
        }
        // Opens this app's details page through a package: URI. The dialog can only be raised
        // again by the launcher, which runs from onCreate, so coming back from settings does not
        // re-check the permission.
        if (showPermissionDialog.value) {
            AlertDialog(
                onDismissRequest = { showPermissionDialog.value = false },
                title = { Text(stringResource(R.string.perm_req_title), fontWeight = FontWeight.Bold) }, text = Parts.permissionText,
                confirmButton = {
                    Button(onClick = {
                        showPermissionDialog.value = false
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
                    }, content = Parts.openAppInfoLabel)
                },
                dismissButton = { TextButton(onClick = { showPermissionDialog.value = false }, content = Parts.closeLabel) }
            )
        }
        // Raised from both the top-bar help icon and the help button in SettingsGroupBox, and it
        // leads to the system accessibility settings.
        if (showHelpDialog.value) {
            AlertDialog(
                onDismissRequest = { showHelpDialog.value = false },
                title = Parts.fixRestrictedTitle, text = Parts.fixRestrictedSteps,
                confirmButton = { Button(onClick = { showHelpDialog.value = false; startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }, content = Parts.settingsLabel) },
                dismissButton = { TextButton(onClick = { showHelpDialog.value = false }, content = Parts.closeLabel) }
            )
        }
        // The activity only passes this flag to VersionCheckCallback. Confirming closes the dialog
        // before launchTracking starts the tracked app.
        if (showTrackingDialog.value) {
            AlertDialog(
                onDismissRequest = { showTrackingDialog.value = false },
                title = Parts.dailyAppCheckTitle, text = Parts.dailyAppCheckText,
                confirmButton = { Button(onClick = { showTrackingDialog.value = false; launchTracking() }, content = Parts.launchTrackLabel) },
                dismissButton = { TextButton(onClick = { showTrackingDialog.value = false }, content = Parts.cancelLabel) }
            )
        }
        // Choosing a language does not clear the flag: recreate replaces the activity, and the new
        // instance starts with every dialog flag false. The "English" and "Bengali" values here
        // must match what SettingsGroupBox compares against.
        if (showLanguageDialog.value) {
            AlertDialog(
                onDismissRequest = { showLanguageDialog.value = false },
                title = Parts.selectLanguageTitle,
                text = {
                    Column {
                        TextButton(onClick = { chooseLanguage("English") }) { Text(stringResource(R.string.english)) }
                        TextButton(onClick = { chooseLanguage("Bengali") }) { Text(stringResource(R.string.bengali)) }
                    }
                },
                confirmButton = Parts.emptyContent,
                dismissButton = { TextButton(onClick = { showLanguageDialog.value = false }, content = Parts.languageCloseLabel) }
            )
        }
    }
}
