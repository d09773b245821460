/*
 * Fills a grid with one image cell per Ojii, picking the thumbnail, GIF or sticker URL by the
 * current type and loading it with Glide. Each list given to the adapter is sorted in place by
 * Ojii's natural order, so positions refer to that sorted order. Taps and long presses on a cell's
 * image are passed on to caller-set listeners with the position and the item. setOjiiList replaces
 * the data without refreshing the grid, while updateList also calls notifyDataSetChanged.
 */
package com.unity3d.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.service.keyboardresources.R;

import java.util.ArrayList;
import java.util.Collections;

public class MyBaseAdapter extends BaseAdapter {

    Context context;
    ArrayList<Ojii> ojiiList;
    OjiiType type = OjiiType.ANIMATION;
    OnClickListener onClickListener;
    OnLongClickListener onLongClickListener;

    MyBaseAdapter(Context context, ArrayList<Ojii> ojiis) {
        this.context = context;
        // The caller's list is sorted in place and kept by reference, not copied, so later changes
        // the caller makes to it show up here.
        Collections.sort(ojiis);
        this.ojiiList = ojiis;
    }

    @Override
    public int getCount() {
        return ojiiList.size();
    }

    public void deleteAllItems(){
        if(ojiiList.size()>0) {
            // Removing the list from itself empties it, and because the list is shared, the
            // caller's list object is emptied too.
            ojiiList.removeAll(ojiiList);
        }
    }

    public void setOjiiList(ArrayList<Ojii> ojiis){
        // The old list is cleared only when a different list arrives; passing the current list
        // again skips the clearing, so the list is not emptied just before it is reassigned.
        if(ojiis != ojiiList) {
            deleteAllItems();
        }
        Collections.sort(ojiis);
        ojiiList = ojiis;
    }

    public void updateList(ArrayList<Ojii> ojiis){
        Collections.sort(ojiis);
        // Unlike setOjiiList, the previous list is left as it was.
        ojiiList = ojiis;
        notifyDataSetChanged();
    }

    public void setType(OjiiType type){
        this.type = type;
    }

    public OjiiType getType(){
        return this.type;
    }

    public void setOnClickListener(OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener){
        this.onLongClickListener = onLongClickListener;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    public interface OnClickListener {
        void onClick(int position, Ojii ojii);
    }

    public interface OnLongClickListener {
        void onLongClick(int position, Ojii ojii);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Animation cells are always inflated fresh; other types reuse the recycled view
        if(type==OjiiType.ANIMATION){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout-parameter attributes on the layout's root are not
            // applied.
            convertView = inflater.inflate(R.layout.grid_layout_animation, null);
        }
        else {
            if(convertView==null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.grid_layout, null);
            }
        }

        // Both layouts need an ImageView with this id; otherwise iv is null and the Glide calls
        // below fail.
        ImageView iv = convertView.findViewById(R.id.imageView);

        if(type==OjiiType.ANIMATION){
            // Animation cells show a still thumbnail, while the GIF branch below asks Glide for
            // animated playback.
            Glide.with(context).load(ojiiList.get(position).getThumbnailURL()).into(iv);
        }
        else if(type == OjiiType.GIF){
            Glide.with(context).asGif().load(ojiiList.get(position).getGifURL()).into(iv);
        }
        else {
           Glide.with(context).load(ojiiList.get(position).getStickerURL()).into(iv);
        }

        // Listeners are set again on every call because a recycled view may still carry an older
        // position; the item is looked up when the tap happens, so it comes from the list held at
        // that moment.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickListener!=null){
                    onClickListener.onClick(position,ojiiList.get(position));
                }
            }
        });

        iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(onLongClickListener!=null){
                    onLongClickListener.onLongClick(position,ojiiList.get(position));
                    // Returns true only when a listener exists, so without one the long press is
                    // not consumed and stays open to other handling.
                    return true;
                }
                return false;
            }
        });

        return convertView;
    }

    private void sortOjiis(){

    }
}
