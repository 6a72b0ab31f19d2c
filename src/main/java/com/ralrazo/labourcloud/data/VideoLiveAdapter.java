/*
 * Turns a list of LiveData entries into list rows, one row per entry, showing the name, a prefixed
 * state line and an icon chosen by the state.
 */
package com.ralrazo.labourcloud.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrazo.labourcloud.R;

import java.util.List;

public class VideoLiveAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * The list is kept as given, not copied, so later changes to it appear once the adapter is
     * told its data changed.
     */
    private List<LiveData> mData;

    public VideoLiveAdapter(LayoutInflater pInflater, List<LiveData> pData) {
        mInflater = pInflater;
        mData     = pData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = mInflater.inflate(R.layout.resource_list_item, null);
        LiveData lvi = mData.get(position);
        ImageView image_photo = convertView.findViewById(R.id.image_photo);
        TextView txt_Name = convertView.findViewById(R.id.txt_Name);
        TextView txt_State = convertView.findViewById(R.id.txt_State);

        // Putting the constant first means a null state picks the offline icon instead of
        // throwing; any state other than the exact online label also gets that icon.
        if("在线".equals(lvi.getState())){
            image_photo.setImageResource(R.drawable.camera);
        }else {
            image_photo.setImageResource(R.drawable.camera2);

        }
        txt_Name.setText(lvi.getName());
        txt_State.setText("当前状态："+lvi.getState());

        return convertView;
    }
}
