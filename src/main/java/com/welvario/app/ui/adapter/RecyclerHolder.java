/*
 * Caches child views of a RecyclerView item by id so that repeated lookups skip findViewById, and
 * adds chainable setters for images and text on top of that cache.
 */
package com.welvario.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerHolder extends RecyclerView.ViewHolder {
    public SparseArray<View> views;
    public Context context;

    public RecyclerHolder(Context context,@NonNull View itemView) {
        super(itemView);
        this.context=context;
        views=new SparseArray<>();
    }

    public static RecyclerHolder getRecyclerHolder(Context context,View itemView){
        return new RecyclerHolder(context,itemView);
    }

    /**
     * 根据id获得控件
     */
    public <T extends View> T getView(int id){
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses
        // the result. A null from findViewById is stored but reads back as null, so a missing id
        // is searched again on every call.
        T t = (T) views.get(id);
        if(t==null){
            t = itemView.findViewById(id);
            views.put(id,t);
        }
        return t;
    }

    public SparseArray<View> getViews() {
        return views;
    }

    /**
     * Each setter returns this so calls can chain, as in setText(a, s).setImageResource(b, r); the
     * id must name a view of the matching type.
     */
    public RecyclerHolder setImageBitmap(int id,Bitmap bitmap){
        ImageView iv = this.getView(id);
        iv.setImageBitmap(bitmap);
        return this;
    }

    public RecyclerHolder setImageResource(int id,int imageResId){
        ImageView iv = this.getView(id);
        iv.setImageResource(imageResId);
        return this;
    }

    public RecyclerHolder setText(int id,String text){
        TextView tv = this.getView(id);
        tv.setText(text);
        return this;
    }
}
