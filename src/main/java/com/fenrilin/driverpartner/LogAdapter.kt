/*
 * Shows a list of log strings in RecyclerView rows built from item_log, one text row per entry
 * with a colored strip beside it; the row count follows the list size.
 */
package com.fenrilin.driverpartner

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class LogAdapter(private val logs: List<String>) : RecyclerView.Adapter<LogAdapter.LogViewHolder>() {

    class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val txtLog: TextView = itemView.findViewById(R.id.txtLog)

        // color strip view
        val colorStrip: View = itemView.findViewById(R.id.colorStrip)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        // Inflating with attachToRoot false leaves attaching the row to the RecyclerView.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_log, parent, false)

        return LogViewHolder(view)
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {

        holder.txtLog.text = logs[position]

        // 🎨 rotating colors
        val colors = listOf(
            Color.parseColor("#4CAF50"),
            Color.parseColor("#2196F3"),
            Color.parseColor("#FF9800"),
            Color.parseColor("#9C27B0")
        )

        // The strip color cycles through the four colors by position, so position 5 gives 5 % 4 =
        // 1, the blue second entry, and neighbouring rows never share a color.
        holder.colorStrip.setBackgroundColor(
            colors[position % colors.size]
        )
    }

    override fun getItemCount(): Int = logs.size
}
