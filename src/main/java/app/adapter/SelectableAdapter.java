package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter whose items are selected by a long press. While anything is selected a tap toggles the
 * item; otherwise the tap goes to the listener from createClickListener.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Set<Integer> selected = new HashSet<>();

    public abstract View.OnClickListener createClickListener(VH holder, int position);

    public abstract void onSelectionChanged(View view, boolean isSelected, Integer pos);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        View.OnClickListener click = createClickListener(holder, position);
        holder.itemView.setOnClickListener(v -> {
            if (selected.isEmpty()) click.onClick(v);
            else toggle(v, position);
        });
        holder.itemView.setOnLongClickListener(v -> {
            toggle(v, position);
            return true;
        });
        onSelectionChanged(holder.itemView, selected.contains(position), position);
    }

    private void toggle(View view, int position) {
        if (!selected.remove(position)) selected.add(position);
        onSelectionChanged(view, selected.contains(position), position);
    }

    /**
     * Marks a position as selected; a position outside the list is ignored.
     */
    public void selectItem(int position) {
        if (position < 0 || position >= getItemCount()) return;
        selected.add(position);
        notifyItemChanged(position);
    }

    /**
     * Clears the selection and rebinds every item.
     */
    public void onDataChanged() {
        selected.clear();
        notifyDataSetChanged();
    }
}
