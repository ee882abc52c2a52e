/*
 * Holds ready-made composable lambdas as fields of one object so that screens can pass them
 * straight into slot parameters: button labels, dialog titles and bodies, icons, a snackbar, and a
 * drawer that lists log entries. Each text is resolved with stringResource when the lambda is
 * composed, so it follows the configuration current at that time. Fields typed with a RowScope
 * receiver match button content slots, and the no-argument ones match title, text, icon and label
 * slots. The only shared state touched here is LogViewer, whose logs list the drawer reads and
 * whose clearLogs the drawer calls.
 */
package com.fenrilin.driverpartner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivityKt {
  /**
   * Uses the same text, color and weight as the clear button built inside tripLogDrawer, so both
   * look alike wherever they appear.
   */
  internal val clearLogsLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.clear_logs),
    	color = Color.Red,
    	fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Reads the screen size from LocalConfiguration on each composition. The sheet fills the full
   * height minus 45dp at the top and bottom. Because widthIn(max = 350.dp) comes before
   * fillMaxWidth(0.95F), the 95% is taken of the already capped width. On a 400dp screen that
   * gives 0.95 × 350 = 332.5dp, and on a 300dp screen it gives 0.95 × 300 = 285dp. Zero window
   * insets mean the sheet adds no system bar padding of its own.
   */
  internal val tripLogDrawer: @Composable () -> Unit = {
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    val screenHeight = configuration.screenHeightDp.dp
    ModalDrawerSheet(
        modifier = Modifier.fillMaxHeight().padding(vertical = 45.dp).widthIn(max = 350.dp).fillMaxWidth(0.95F),
        drawerShape = RoundedCornerShape(topEnd = 32.dp, bottomEnd = 32.dp),
        windowInsets = WindowInsets (0, 0, 0, 0),
        )  {
      // Header padding scales with the screen size, clamped to fixed bounds
      Box(
      	modifier = Modifier.fillMaxWidth()
      	    .background(
      	        brush = Brush.horizontalGradient(listOf(Color(0xFF1E88E5), Color(0xFF1565C0))),
      	        shape = RoundedCornerShape(topEnd = 32.dp),
      	    )
      	    .border(1.dp, Color.White.copy(alpha = 0.3F), RoundedCornerShape(topEnd = 32.dp))
      	    .padding(
      	        horizontal = (0.06F * screenWidth.value).coerceIn(16.0F, 40.0F).dp,
      	        vertical = (0.01F * screenHeight.value).coerceIn(4.0F, 12.0F).dp,
      	    ),
      	contentAlignment = Alignment.TopStart,
      )  {
        // Worked numbers for the header padding around this row: on a 360×800dp screen the
        // horizontal padding is 0.06 × 360 = 21.6dp, inside 16 to 40, and the vertical padding is
        // 0.01 × 800 = 8dp, inside 4 to 12. On an 800dp wide screen, 48dp is clamped to 40dp.
        Row(
        	modifier = Modifier,
        	horizontalArrangement = Arrangement.Start,
        	verticalAlignment = Alignment.CenterVertically,
        )  {
          // The null contentDescription makes accessibility services skip this icon; the title
          // text next to it carries the meaning.
          Icon(
          	imageVector = Icons.Default.ReceiptLong,
          	contentDescription = null,
          	modifier = Modifier.size(20.dp),
          	tint = Color.White,
          )
          // Fixed 12dp gap between the icon and the title; unlike the header padding, it does not
          // scale.
          Spacer(modifier = Modifier.width(12.dp))
          Text(
          	text = stringResource(id = R.string.order_logs),
          	style = TextStyle (color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold),
          )
        }
      }
      // The check runs each time the drawer composes, so the button appears or hides only when
      // this block is composed again after LogViewer.logs changes.
      if (LogViewer.logs.isNotEmpty()) {
      	                // The padding sits outside the button's click area, so the 8dp margin does
      	                // not respond to taps.
      	                TextButton(
      	                    onClick = { LogViewer.clearLogs() },
      	                    modifier = Modifier.padding(8.dp)
      	                ) {
      	                    Text(
      	                        text = stringResource(id = R.string.clear_logs),
      	                        color = Color.Red,
      	                        fontWeight = FontWeight.Bold
      	                    )
      	                }
      }
      // LazyColumn composes only the rows in view, so a long log list does not build every card at
      // once.
      LazyColumn {
        // itemsIndexed supplies each entry's position, which chooses the card color below.
        itemsIndexed(LogViewer.logs) { index, log ->
          // Card background cycles through these colors by position
          val cardColors = listOf(Color(0xFF4CAF50), Color(0xFF2196F3), Color(0xFFFF9800), Color(0xFF9C27B0))
          	                    // The color is cardColors[index % 4], so the colors repeat every
          	                    // four entries. For example, index 5 gives 5 % 4 = 1, the second
          	                    // color. The modulo keeps the index in range whatever the list
          	                    // length.
          	                    Card(
          	                        modifier = Modifier
          	                            .fillMaxWidth()
          	                            .padding(horizontal = 8.dp, vertical = 4.dp),
          	                        colors = CardDefaults.cardColors(containerColor = cardColors[index % cardColors.size])
          	                    ) {
          	                        // Each entry is shown as-is with no line limit, so long
          	                        // entries wrap and the card grows taller.
          	                        Text(
          	                            text = log,
          	                            modifier = Modifier.padding(12.dp),
          	                        )
          	                    }
        }
      }
    }
  }

  /**
   * White text on a yes button; noLabel uses black bold text instead.
   */
  internal val yesLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.yes),
    	color = Color.White,
    )
  }

  internal val noLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.no),
    	color = Color.Black,
    	fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Unlike the drawer header icon, this one has a content description, so screen readers announce
   * it.
   */
  internal val helpIcon: @Composable () -> Unit = {
    Icon(
    	imageVector = Icons.Default.HelpOutline,
    	contentDescription = stringResource(id = R.string.acc_help_btn),
    	tint = Color(0xFF1976D2),
    )
  }

  /**
   * The main request text comes first, followed after an 8dp gap by a smaller grey note.
   */
  internal val permissionText: @Composable () -> Unit = {
    Column(
    	verticalArrangement = Arrangement.Top,
    	horizontalAlignment = Alignment.Start,
    )  {
      Text(
      	text = stringResource(id = R.string.perm_req_text),
      )
      Spacer(modifier = Modifier.height(8.dp))
      Text(
      	text = stringResource(id = R.string.perm_req_note),
      	color = Color.Gray,
      	fontSize = 12.sp,
      )
    }
  }

  internal val openAppInfoLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.open_app_info),
    	color = Color.White,
    )
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.close),
    )
  }

  internal val fixRestrictedTitle: @Composable () -> Unit = {
    Text(
    	text = stringResource(id = R.string.fix_restricted_title),
    	fontWeight = FontWeight.Bold,
    )
  }

  /**
   * spacedBy(8.dp) also places gaps around the Spacer. Between step 4 and the tip there are 8 + 8
   * + 8 = 24dp, compared with 8dp between steps.
   */
  internal val fixRestrictedSteps: @Composable () -> Unit = {
    Column(
    	verticalArrangement = Arrangement.spacedBy(8.dp),
    	horizontalAlignment = Alignment.Start,
    )  {
      // Only the first step gets medium weight; steps 2 to 4 use the default weight.
      Text(
      	text = stringResource(id = R.string.fix_step_1),
      	fontWeight = FontWeight.Medium,
      )
      Text(
      	text = stringResource(id = R.string.fix_step_2),
      )
      Text(
      	text = stringResource(id = R.string.fix_step_3),
      )
      Text(
      	text = stringResource(id = R.string.fix_step_4),
      )
      Spacer(modifier = Modifier.height(8.dp))
      Text(
      	text = stringResource(id = R.string.fix_tip),
      	color = Color.DarkGray,
      	fontSize = 12.sp,
      )
    }
  }

  internal val settingsLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.settings),
    )
  }

  internal val gpsDisabledTitle: @Composable () -> Unit = {
    Text(
    	text = stringResource(id = R.string.gps_disabled_title),
    	fontWeight = FontWeight.Bold,
    )
  }

  internal val gpsDisabledText: @Composable () -> Unit = {
    Text(
    	text = stringResource(id = R.string.gps_disabled_text),
    )
  }

  internal val launchTrackLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.launch_track),
    )
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.cancel),
    )
  }

  internal val dailyAppCheckTitle: @Composable () -> Unit = {
    Text(
    	text = stringResource(id = R.string.daily_app_check_title),
    	fontWeight = FontWeight.Bold,
    )
  }

  internal val dailyAppCheckText: @Composable () -> Unit = {
    Text(
    	text = stringResource(id = R.string.daily_app_check_text),
    )
  }

  /**
   * Composes nothing; it can be passed where a slot must be filled but nothing should be shown.
   */
  internal val emptyContent: @Composable () -> Unit = {
    
  }

  /**
   * Same content as closeLabel, with its own field name.
   */
  internal val languageCloseLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.close),
    )
  }

  internal val selectLanguageTitle: @Composable () -> Unit = {
    Text(
    	text = stringResource(id = R.string.select_language),
    	fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Its description reuses the order_logs string, the same text as the drawer header title.
   */
  internal val menuIcon: @Composable () -> Unit = {
    Icon(
    	imageVector = Icons.Default.Menu,
    	contentDescription = stringResource(id = R.string.order_logs),
    	tint = Color(0xFF1976D2),
    )
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(
    	imageVector = Icons.Default.Settings,
    	contentDescription = stringResource(id = R.string.settings),
    	tint = Color(0xFF1976D2),
    )
  }

  /**
   * RoundedCornerShape(50) takes a percentage, so each corner radius is half the smaller side,
   * which gives fully round ends. Only data.visuals.message is drawn.
   */
  internal val roundedSnackbar: @Composable (SnackbarData) -> Unit = { data: SnackbarData ->
    Card(
    	shape = RoundedCornerShape(50),
    	colors = CardDefaults.cardColors(containerColor = Color.Black),
    	elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    )  {
      Text(
      	text = data.visuals.message,
      	modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
      	color = Color.White,
      	fontSize = 14.sp,
      	fontWeight = FontWeight.Medium,
      	textAlign = TextAlign.Center,
      )
    }
  }

  /**
   * White text; resetCancelLabel below uses black.
   */
  internal val resetLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.reset),
    	color = Color.White,
    )
  }

  internal val resetCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
    	text = stringResource(id = R.string.cancel),
    	color = Color.Black,
    )
  }

  internal val resetDistanceTitle: @Composable () -> Unit = {
    Text(
    	text = stringResource(id = R.string.reset_distance_title),
    	fontWeight = FontWeight.Bold,
    )
  }

  internal val resetDistanceText: @Composable () -> Unit = {
    Text(
    	text = stringResource(id = R.string.reset_distance_text),
    )
  }

  /**
   * Its no-argument type matches label slots that take a plain composable lambda.
   */
  internal val yourNameLabel: @Composable () -> Unit = {
    Text(
    	text = stringResource(id = R.string.your_name),
    )
  }
}
