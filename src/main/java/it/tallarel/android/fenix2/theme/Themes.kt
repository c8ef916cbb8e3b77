/*
 * Lists the accent colours and the themes, which are looked up by position. themeAccents has 11
 * entries, and appThemes has three blocks of 11: light, then dark, then black. As their style
 * names show, every block follows the same colour order: red, blue, pink, purple, indigo, cyan,
 * teal, green, amber, orange, brown. Each entry carries four style resources: plain, Swipable,
 * Translucent and Profile. nightThemes drops the first themeAccents.size entries, so it works only
 * while the light block comes first and is exactly as long as themeAccents. A new colour therefore
 * needs an accent and one theme in each block, all at the same position.
 */
package it.tallarel.android.fenix2.theme

import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.FenixTheme

/** Main colours, by accentIndex. */
val themeAccents = listOf("#E53935", "#1E88E5", "#D81B60", "#8E24AA", "#3949AB", "#00ACC1", "#00897B", "#43A047", "#FFB300", "#FB8C00", "#6D4C41")

/**
 * Used as the first FenixTheme argument. Only the first block, indices 0 to 10, carries LIGHT, so
 * nightThemes, which starts after those 11, never holds a LIGHT theme. In appThemes, a theme's
 * index is its block number times 11 plus its colour's position. Blue is position 1, so light blue
 * is at 1, dark blue at 12 and black blue at 23.
 */
const val LIGHT = 0
/**
 * Carried by both the dark and the black blocks. The two blocks differ only in the second
 * argument, 0 for dark and 1 for black, and in their style resources. In nightThemes the same
 * themes sit 11 places lower, so dark blue is at 1 and black blue at 12.
 */
const val DARK = 1

/** Light, dark and black themes, one of each for every main colour; 12 is the default (dark, blue). */
val appThemes = listOf(
        FenixTheme(LIGHT, 0, 0, R.style.Fenix_Light_Red, R.style.Fenix_Light_Red_Swipable, R.style.Fenix_Light_Red_Translucent, R.style.Fenix_Light_Red_Profile),
        FenixTheme(LIGHT, 0, 1, R.style.Fenix_Light_Blue, R.style.Fenix_Light_Blue_Swipable, R.style.Fenix_Light_Blue_Translucent, R.style.Fenix_Light_Blue_Profile),
        FenixTheme(LIGHT, 0, 2, R.style.Fenix_Light_Pink, R.style.Fenix_Light_Pink_Swipable, R.style.Fenix_Light_Pink_Translucent, R.style.Fenix_Light_Pink_Profile),
        FenixTheme(LIGHT, 0, 3, R.style.Fenix_Light_Purple, R.style.Fenix_Light_Purple_Swipable, R.style.Fenix_Light_Purple_Translucent, R.style.Fenix_Light_Purple_Profile),
        FenixTheme(LIGHT, 0, 4, R.style.Fenix_Light_Indigo, R.style.Fenix_Light_Indigo_Swipable, R.style.Fenix_Light_Indigo_Translucent, R.style.Fenix_Light_Indigo_Profile),
        FenixTheme(LIGHT, 0, 5, R.style.Fenix_Light_Cyan, R.style.Fenix_Light_Cyan_Swipable, R.style.Fenix_Light_Cyan_Translucent, R.style.Fenix_Light_Cyan_Profile),
        FenixTheme(LIGHT, 0, 6, R.style.Fenix_Light_Teal, R.style.Fenix_Light_Teal_Swipable, R.style.Fenix_Light_Teal_Translucent, R.style.Fenix_Light_Teal_Profile),
        FenixTheme(LIGHT, 0, 7, R.style.Fenix_Light_Green, R.style.Fenix_Light_Green_Swipable, R.style.Fenix_Light_Green_Translucent, R.style.Fenix_Light_Green_Profile),
        FenixTheme(LIGHT, 0, 8, R.style.Fenix_Light_Amber, R.style.Fenix_Light_Amber_Swipable, R.style.Fenix_Light_Amber_Translucent, R.style.Fenix_Light_Amber_Profile),
        FenixTheme(LIGHT, 0, 9, R.style.Fenix_Light_Orange, R.style.Fenix_Light_Orange_Swipable, R.style.Fenix_Light_Orange_Translucent, R.style.Fenix_Light_Orange_Profile),
        FenixTheme(LIGHT, 0, 10, R.style.Fenix_Light_Brown, R.style.Fenix_Light_Brown_Swipable, R.style.Fenix_Light_Brown_Translucent, R.style.Fenix_Light_Brown_Profile),
        FenixTheme(DARK, 0, 0, R.style.Fenix_Dark_Red, R.style.Fenix_Dark_Red_Swipable, R.style.Fenix_Dark_Red_Translucent, R.style.Fenix_Dark_Red_Profile),
        FenixTheme(DARK, 0, 1, R.style.Fenix_Dark_Blue, R.style.Fenix_Dark_Blue_Swipable, R.style.Fenix_Dark_Blue_Translucent, R.style.Fenix_Dark_Blue_Profile),
        FenixTheme(DARK, 0, 2, R.style.Fenix_Dark_Pink, R.style.Fenix_Dark_Pink_Swipable, R.style.Fenix_Dark_Pink_Translucent, R.style.Fenix_Dark_Pink_Profile),
        FenixTheme(DARK, 0, 3, R.style.Fenix_Dark_Purple, R.style.Fenix_Dark_Purple_Swipable, R.style.Fenix_Dark_Purple_Translucent, R.style.Fenix_Dark_Purple_Profile),
        FenixTheme(DARK, 0, 4, R.style.Fenix_Dark_Indigo, R.style.Fenix_Dark_Indigo_Swipable, R.style.Fenix_Dark_Indigo_Translucent, R.style.Fenix_Dark_Indigo_Profile),
        FenixTheme(DARK, 0, 5, R.style.Fenix_Dark_Cyan, R.style.Fenix_Dark_Cyan_Swipable, R.style.Fenix_Dark_Cyan_Translucent, R.style.Fenix_Dark_Cyan_Profile),
        FenixTheme(DARK, 0, 6, R.style.Fenix_Dark_Teal, R.style.Fenix_Dark_Teal_Swipable, R.style.Fenix_Dark_Teal_Translucent, R.style.Fenix_Dark_Teal_Profile),
        FenixTheme(DARK, 0, 7, R.style.Fenix_Dark_Green, R.style.Fenix_Dark_Green_Swipable, R.style.Fenix_Dark_Green_Translucent, R.style.Fenix_Dark_Green_Profile),
        FenixTheme(DARK, 0, 8, R.style.Fenix_Dark_Amber, R.style.Fenix_Dark_Amber_Swipable, R.style.Fenix_Dark_Amber_Translucent, R.style.Fenix_Dark_Amber_Profile),
        FenixTheme(DARK, 0, 9, R.style.Fenix_Dark_Orange, R.style.Fenix_Dark_Orange_Swipable, R.style.Fenix_Dark_Orange_Translucent, R.style.Fenix_Dark_Orange_Profile),
        FenixTheme(DARK, 0, 10, R.style.Fenix_Dark_Brown, R.style.Fenix_Dark_Brown_Swipable, R.style.Fenix_Dark_Brown_Translucent, R.style.Fenix_Dark_Brown_Profile),
        FenixTheme(DARK, 1, 0, R.style.Fenix_Black_Red, R.style.Fenix_Black_Red_Swipable, R.style.Fenix_Black_Red_Translucent, R.style.Fenix_Black_Red_Profile),
        FenixTheme(DARK, 1, 1, R.style.Fenix_Black_Blue, R.style.Fenix_Black_Blue_Swipable, R.style.Fenix_Black_Blue_Translucent, R.style.Fenix_Black_Blue_Profile),
        FenixTheme(DARK, 1, 2, R.style.Fenix_Black_Pink, R.style.Fenix_Black_Pink_Swipable, R.style.Fenix_Black_Pink_Translucent, R.style.Fenix_Black_Pink_Profile),
        FenixTheme(DARK, 1, 3, R.style.Fenix_Black_Purple, R.style.Fenix_Black_Purple_Swipable, R.style.Fenix_Black_Purple_Translucent, R.style.Fenix_Black_Purple_Profile),
        FenixTheme(DARK, 1, 4, R.style.Fenix_Black_Indigo, R.style.Fenix_Black_Indigo_Swipable, R.style.Fenix_Black_Indigo_Translucent, R.style.Fenix_Black_Indigo_Profile),
        FenixTheme(DARK, 1, 5, R.style.Fenix_Black_Cyan, R.style.Fenix_Black_Cyan_Swipable, R.style.Fenix_Black_Cyan_Translucent, R.style.Fenix_Black_Cyan_Profile),
        FenixTheme(DARK, 1, 6, R.style.Fenix_Black_Teal, R.style.Fenix_Black_Teal_Swipable, R.style.Fenix_Black_Teal_Translucent, R.style.Fenix_Black_Teal_Profile),
        FenixTheme(DARK, 1, 7, R.style.Fenix_Black_Green, R.style.Fenix_Black_Green_Swipable, R.style.Fenix_Black_Green_Translucent, R.style.Fenix_Black_Green_Profile),
        FenixTheme(DARK, 1, 8, R.style.Fenix_Black_Amber, R.style.Fenix_Black_Amber_Swipable, R.style.Fenix_Black_Amber_Translucent, R.style.Fenix_Black_Amber_Profile),
        FenixTheme(DARK, 1, 9, R.style.Fenix_Black_Orange, R.style.Fenix_Black_Orange_Swipable, R.style.Fenix_Black_Orange_Translucent, R.style.Fenix_Black_Orange_Profile),
        FenixTheme(DARK, 1, 10, R.style.Fenix_Black_Brown, R.style.Fenix_Black_Brown_Swipable, R.style.Fenix_Black_Brown_Translucent, R.style.Fenix_Black_Brown_Profile))

/** Night themes: the dark and black ones, one of each for every main colour; 12 is the default (black, blue). */
val nightThemes = appThemes.drop(themeAccents.size)
