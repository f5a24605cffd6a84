/*
 * Renders the mood categories and turns a category click into navigation, building a mood route
 * from that category's params and title.
 */
package dev.calnonex.offleash.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.home.MoodsScreen

class MoodsDestination(
    private val navController: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MoodsScreen(
            onCategoryClick = { category ->
                navController.navigate(
                    "mood/${Uri.encode(category.params)}/${Uri.encode(category.title)}",
                )
            },
            container = container,
        )
    }
}
