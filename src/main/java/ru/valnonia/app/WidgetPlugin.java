/*
 * Stores a JSON string from JS under TodayWidget's preferences and key, then asks TodayWidget to
 * redraw every instance.
 */
package ru.valnonia.app;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Сохраняет JSON от JS в SharedPreferences и просит виджет перерисоваться. */
@CapacitorPlugin(name = "TodayWidget")
public class WidgetPlugin extends Plugin {
  @PluginMethod public void update(PluginCall call) {
    // Missing data is stored as "{}".
    String data = call.getString("data", "{}");
    getContext().getSharedPreferences(TodayWidget.PREFS, Context.MODE_PRIVATE)
      .edit().putString(TodayWidget.KEY, data).apply();
    // Called after apply, whose in-memory update is visible at once, so the redraw sees the new
    // data.
    TodayWidget.updateAll(getContext());
    call.resolve();
  }
}
