/*
 * A generic RecyclerView adapter that inflates one layout for every row and hands binding and taps
 * to a SimpleCallbacks. Items are held as untyped objects, and changeItems copies the given list
 * in and redraws every row.
 */
package cloud.landator.infinity.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One layout per row, filled by the callbacks; changeItems replaces the rows with a copy of the
 * given list.
 */
class SimpleAdapter(private val layoutRes: Int, private val callbacks: SimpleCallbacks) :
    RecyclerView.Adapter<SimpleAdapter.Holder>() {

    /**
     * Holds a copy of the last list passed to changeItems, so later changes to the caller's list
     * do not reach the rows.
     */
    private val items = mutableListOf<Any?>()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun changeItems(list: List<Any?>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        callbacks.bindView(holder.itemView, item, position)
        // Listeners are set again on each bind. The item is captured at bind time, while the
        // position is read when the tap happens.
        holder.itemView.setOnClickListener {
            callbacks.onViewClicked(it, item, holder.adapterPosition)
        }
        holder.itemView.setOnLongClickListener {
            // Returning true marks the long press as handled, whatever the callback did.
            callbacks.onViewLongClicked(it, item, holder.adapterPosition)
            true
        }
    }

    override fun getItemCount(): Int = items.size
}
