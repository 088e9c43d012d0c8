package com.zenterel.medilink.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shows several RecyclerView adapters one after another in a single list. Each sub-adapter keeps
 * its own view types: they are mapped to view types of this adapter per sub-adapter, so two
 * sub-adapters may both use type 0. Changes a sub-adapter notifies are passed on at its offset.
 * Adding or removing a sub-adapter notifies a full data set change (addAdapter with notify false
 * leaves that to the caller, e.g. while the list is still being built).
 */
public class MergeRecyclerAdapter<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<SubAdapter> mAdapters = new ArrayList<>();
    /** View type of this adapter -> the sub-adapter and its own view type. */
    private final TreeMap<Integer, ViewTypeEntry> mViewTypes = new TreeMap<>();
    private int mNextViewType = 0;
    private int mNextSerial = 0;

    private class SubAdapter {
        final T adapter;
        /** Unique per added adapter; the high half of the stable ids. */
        final long serial;
        final RecyclerView.AdapterDataObserver observer;

        SubAdapter(T adapter, long serial) {
            this.adapter = adapter;
            this.serial = serial;
            this.observer = new ForwardingObserver(this);
        }
    }

    private class ViewTypeEntry {
        final SubAdapter owner;
        final int localType;

        ViewTypeEntry(SubAdapter owner, int localType) {
            this.owner = owner;
            this.localType = localType;
        }
    }

    /** Re-notifies a sub-adapter's changes with positions moved by the rows in front of it. */
    private class ForwardingObserver extends RecyclerView.AdapterDataObserver {
        private final SubAdapter sub;

        ForwardingObserver(SubAdapter sub) {
            this.sub = sub;
        }

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(offsetOf(sub) + positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
            notifyItemRangeChanged(offsetOf(sub) + positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(offsetOf(sub) + positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(offsetOf(sub) + positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            if (itemCount == 1) {
                int offset = offsetOf(sub);
                notifyItemMoved(offset + fromPosition, offset + toPosition);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The context is not kept: every sub-adapter inflates its own rows.
     */
    public MergeRecyclerAdapter(Context context) {
    }

    public void addAdapter(T adapter) {
        addAdapter(mAdapters.size(), adapter, true);
    }

    public void addAdapter(T adapter, boolean notify) {
        addAdapter(mAdapters.size(), adapter, notify);
    }

    /**
     * Inserts the adapter at the given slot; later slots move up by one.
     */
    public void addAdapter(int index, T adapter, boolean notify) {
        SubAdapter sub = new SubAdapter(adapter, mNextSerial++);
        adapter.registerAdapterDataObserver(sub.observer);
        mAdapters.add(index, sub);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the adapter in the given slot (later slots move down by one) and notifies a full
     * change. An index out of range throws IndexOutOfBoundsException.
     */
    public void removeAdapter(int index) {
        SubAdapter sub = mAdapters.remove(index);
        sub.adapter.unregisterAdapterDataObserver(sub.observer);
        Iterator<Map.Entry<Integer, ViewTypeEntry>> it = mViewTypes.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().owner == sub) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The adapter in the given slot, or null when there is no such slot.
     */
    @Nullable
    public T getSubAdapter(int index) {
        if (index < 0 || index >= mAdapters.size()) {
            return null;
        }
        return mAdapters.get(index).adapter;
    }

    public int getSubAdapterCount() {
        return mAdapters.size();
    }

    private int offsetOf(SubAdapter sub) {
        int offset = 0;
        for (SubAdapter s : mAdapters) {
            if (s == sub) {
                return offset;
            }
            offset += s.adapter.getItemCount();
        }
        return offset;
    }

    /** Index 0: the slot; index 1: the position inside that sub-adapter. */
    private int[] locate(int position) {
        int local = position;
        for (int i = 0; i < mAdapters.size(); i++) {
            int count = mAdapters.get(i).adapter.getItemCount();
            if (local < count) {
                return new int[]{i, local};
            }
            local -= count;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + getItemCount());
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (SubAdapter s : mAdapters) {
            count += s.adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] loc = locate(position);
        SubAdapter sub = mAdapters.get(loc[0]);
        int localType = sub.adapter.getItemViewType(loc[1]);
        for (Map.Entry<Integer, ViewTypeEntry> e : mViewTypes.entrySet()) {
            if (e.getValue().owner == sub && e.getValue().localType == localType) {
                return e.getKey();
            }
        }
        int viewType = mNextViewType++;
        mViewTypes.put(viewType, new ViewTypeEntry(sub, localType));
        return viewType;
    }

    /**
     * The sub-adapter's own id (or its position when it has none) in the low 32 bits and the
     * sub-adapter's serial in the high bits, so ids of different sub-adapters never clash.
     */
    @Override
    public long getItemId(int position) {
        int[] loc = locate(position);
        SubAdapter sub = mAdapters.get(loc[0]);
        long localId = sub.adapter.getItemId(loc[1]);
        if (localId == RecyclerView.NO_ID) {
            localId = loc[1];
        }
        return (sub.serial << 32) | (localId & 0xffffffffL);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewTypeEntry entry = mViewTypes.get(viewType);
        if (entry == null) {
            throw new IllegalStateException("unknown view type " + viewType);
        }
        return entry.owner.adapter.onCreateViewHolder(parent, entry.localType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] loc = locate(position);
        mAdapters.get(loc[0]).adapter.onBindViewHolder(holder, loc[1]);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        int[] loc = locate(position);
        mAdapters.get(loc[0]).adapter.onBindViewHolder(holder, loc[1], payloads);
    }

    /**
     * Handed to the sub-adapter that created the holder, if it is still in the list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        ViewTypeEntry entry = mViewTypes.get(holder.getItemViewType());
        if (entry != null) {
            entry.owner.adapter.onViewRecycled(holder);
        }
    }
}
