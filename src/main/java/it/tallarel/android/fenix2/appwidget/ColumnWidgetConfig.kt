package it.tallarel.android.fenix2.appwidget

/**
 * Data of a configured [ColumnWidgetProvider] widget
 */
data class ColumnWidgetConfig(
        val accountId: Long,
        val columnId: Long,
        val theme: Int
)
