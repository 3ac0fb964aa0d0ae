package com.norraren

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.LocalDate

/** Home-screen widget with the safe-to-spend per day figure of Home's summary. */
class SafeWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // goAsync keeps the broadcast alive while the database is read off the main thread.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch { try { refresh(ctx) } finally { pending.finish() } }
    }

    companion object {
        /** Recomputes the figure from the database and writes it into every placed widget. */
        suspend fun refresh(ctx: Context) {
            val dao = AppDb.get(ctx).dao()
            val today = LocalDate.now()
            val perDay = safe(dao.allOnce(), dao.balancesOnce(), today).perDay(today)
            val mgr = AppWidgetManager.getInstance(ctx)
            val views = RemoteViews(ctx.packageName, R.layout.safe_widget)
            views.setTextViewText(R.id.safe_value, money(perDay))
            mgr.updateAppWidget(mgr.getAppWidgetIds(ComponentName(ctx, SafeWidget::class.java)), views)
        }
    }
}
