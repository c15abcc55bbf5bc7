/*
 * Shows a list of MachineInfo entries as rows of the item_device_list layout in a RecyclerView, in
 * one of two display modes fixed when the adapter is built. onCreateViewHolder inflates a row,
 * Holder shows or hides its image for the mode, and the adapter registers itself as the image's
 * click and long-click listener. onBindViewHolder stores the row's layout position as the image's
 * tag, and onClick and onLongClick read that tag back to pass a position to the optional
 * listeners. The adapter keeps the caller's list object, so getItemCount and binding see whatever
 * that list holds.
 */
package com.talraro.unitelavie.adapter;

import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talraro.unitelavie.R;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.MachineType;
import com.talraro.unitelavie.service.common.models.MachineInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class MachineInfoAdapter extends RecyclerView.Adapter<MachineInfoAdapter.Holder> implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "MachineInfoAdapter";
    /**
     * Display modes accepted by the constructor, checked at compile time through ShowType; in
     * no-image mode the picture is hidden and only the name is shown.
     */
    public static final int TYPE_NO_IMAGE = 1;
    public static final int TYPE_TOP_IMAGE = 2;

    // 展示类型
    private final int mShowType;
    /**
     * Same list object the caller passed in; positions handed to the listeners are indexes in this
     * list as it stood at bind time.
     */
    private final List<MachineInfo> mMachineInfoList;
    // 定义接口接收单击事件
    private onItemClickListener mOnItemClickListener;
    // 定义接口接收长单击事件
    private onItemLongClickListener mOnItemLongClickListener;

    public MachineInfoAdapter(List<MachineInfo> datas, @ShowType int showType) {
        mMachineInfoList = datas;
        // 记录显示模式
        mShowType = showType;
    }

    public void setOnItemClickListener(onItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(onItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; attaching here would
        // add it to the parent twice.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_list, parent, false);
        // 初始化界面控件
        Holder holder = new Holder(v, mShowType);
        // 单击事件
        holder.imageView.setOnClickListener(this);
        // 长按事件
        holder.imageView.setOnLongClickListener(this);
        // Listeners are set once per holder, not on every bind; the position they report comes
        // from the tag that onBindViewHolder refreshes each time the holder is reused.
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Log.i(TAG, "onBindViewHolder: start");
        MachineInfo item = mMachineInfoList.get(position);
        // The layout position is boxed to an Integer tag, and onClick and onLongClick cast it back
        // to int, so this must run before any click can reach the image.
        holder.imageView.setTag(holder.getLayoutPosition());
        holder.textView.setText(item.getName());

        MachineState machineState = item.getState();

        // Only the top-image mode picks an icon and fades offline machines; alpha is set in both
        // branches because a recycled holder keeps the alpha from its last item.
        if (mShowType == TYPE_TOP_IMAGE) {
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            MachineType machineType = item.getType();
            // AllInOne gets illust_pc_2 and Desktop gets illust_pc_3; every other type, including
            // null, falls through to illust_pc_1.
            if (machineType == MachineType.AllInOne) {
                holder.imageView.setImageResource(R.mipmap.illust_pc_2);
            } else if (machineType == MachineType.Desktop) {
                holder.imageView.setImageResource(R.mipmap.illust_pc_3);
            } else {
                holder.imageView.setImageResource(R.mipmap.illust_pc_1);
            }
            if (machineState == MachineState.Offline) {
                holder.imageView.setAlpha(0.5F);
            } else {
                holder.imageView.setAlpha(1.0F);
            }
        } else if (mShowType == TYPE_NO_IMAGE) {
            // No-image mode only sets a smaller name size, 20 sp against 24 sp in top-image mode.
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
    }

    @Override
    public int getItemCount() {
        return mMachineInfoList.size();
    }

    @Override
    public void onClick(View view) {
        // With no listener set, the click is silently dropped.
        if (mOnItemClickListener != null) {
            //注意这里使用getTag方法获取position
            mOnItemClickListener.onItemClick(view, (int) view.getTag());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false below leaves the event unconsumed even when a listener handled it.
        if (mOnItemLongClickListener != null) {
            //注意这里使用getTag方法获取position
            mOnItemLongClickListener.onItemLongClick(view, (int) view.getTag());
        }
        // 返回false，不消费长按事件，之后仍会调用onClick事件
        return false;
    }

    /**
     * 自定义Holder
     * 获取需要动态修改的控件的引用
     */
    static class Holder extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView imageView;

        /**
         * The mode is final, so visibility is decided once per holder here instead of on every
         * bind.
         */
        public Holder(View view, int showType) {
            super(view);
            textView = view.findViewById(R.id.item_device_list_name);
            // 获取图片的引用
            imageView = view.findViewById(R.id.item_device_list_img);

            if (showType == TYPE_NO_IMAGE) {
                imageView.setVisibility(View.GONE);

            } else if (showType == TYPE_TOP_IMAGE) {
                imageView.setVisibility(View.VISIBLE);
            }

        }
    }

    // 单击事件的接口
    public interface onItemClickListener {
        /**
         * RecyclerView的单击回调
         *
         * @param view     点击的View
         * @param position 点击的位置
         */
        void onItemClick(View view, int position);
    }

    // 长按事件的接口
    public interface onItemLongClickListener {
        /**
         * RecyclerView的长按回调
         *
         * @param view     长按的View
         * @param position 长按的位置
         */
        void onItemLongClick(View view, int position);

    }

    /**
     * SOURCE retention means the annotation exists only for lint checks on the constructor
     * argument and is not in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_NO_IMAGE, TYPE_TOP_IMAGE})
    public @interface ShowType {
    }
}
