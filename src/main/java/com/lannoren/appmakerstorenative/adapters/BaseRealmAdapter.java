/*
 * Binds RealmListItem rows inflated from item_realm_list. setData swaps the list reference and
 * redraws every row. Each bind reads the item's title and photo and sets a click handler that
 * captures that item; the handler reports the holder's current adapter position along with it.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmListItem;
import com.lannoren.appmakerstorenative.utils.Glider;

import java.util.List;

/** Rows of a gadget's items: by default each item's picture and title; a tap goes to the listener. */
public class BaseRealmAdapter<T extends RealmListItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(int position, T item);
    }

    protected final Context context;
    protected OnItemClickListener<T> onItemClickListener;
    /**
     * Held by reference, not copied; a null list counts as empty.
     */
    private List<T> data;

    public BaseRealmAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        onItemClickListener = listener;
    }

    public T getItem(int position) {
        // Throws when data is null or the position is out of range.
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Anonymous subclass because RecyclerView.ViewHolder is abstract; views are looked up
        // again at each bind.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_realm_list, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final T item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.tvTitle)).setText(item.getListTitle());
        ImageView picture = holder.itemView.findViewById(R.id.ivPicture);
        // The picture is hidden for a null or empty photo address, but Glider is still called with
        // that address.
        picture.setVisibility(TextUtils.isEmpty(item.getOriginalPhoto()) ? View.GONE : View.VISIBLE);
        Glider.show(context, item.getOriginalPhoto(), picture);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // getAdapterPosition can differ from the bind position after list changes. It
                    // is RecyclerView.NO_POSITION (-1) while an update is pending.
                    onItemClickListener.onItemClick(holder.getAdapterPosition(), item);
                }
            }
        });
    }
}
