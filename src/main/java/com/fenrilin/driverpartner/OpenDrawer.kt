/*
 * Opens the drawer and suspends until it finishes, so call it from a coroutine.
 */
package com.fenrilin.driverpartner

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
