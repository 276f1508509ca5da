/*
 * A title-bar fragment that inflates its bar layout and sends clicks on the back text and the back
 * image to onBackClick. It sends clicks on an optional select image to onSelectImageClick. The
 * host activity must implement BarClickListener, and onAttach enforces this by casting.
 */
package com.ralrira.android.dtyb;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class BarActivity_kz extends Fragment {
    /**
     * Set in onAttach to the host activity; every click handler below calls it.
     */
    BarClickListener listener;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            try {
                listener = (BarClickListener) activity;
            } catch (ClassCastException e) {
                // Thrown again with the host's name, so a host that is missing the interface fails
                // as soon as it attaches.
                throw new ClassCastException(activity.toString() + "must implement OnFragmentListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_bar_kz, container, false);

        TextView btnBack = (TextView) v.findViewById(R.id.BackTitle);
        btnBack.setClickable(true);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onBackClick();
            }
        });

        ImageView btnImgBack = (ImageView) v.findViewById(R.id.BackImage);
        btnImgBack.setClickable(true);
        btnImgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onBackClick();
            }
        });

        ImageView selectImag = (ImageView) v.findViewById(R.id.selectImagea);
        // The select image is optional in the layout and gets a listener only when the view is
        // found.
        if (selectImag != null) {
            Log.i("DATA", "==========select Image Null");
            selectImag.setClickable(true);
            selectImag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSelectImageClick();
                }
            });
        } else {
            Log.i("DATA", "==========select Image not Null");
        }

        return v;
    }

    /**
     * Callbacks that the host activity must supply for the bar's back and select actions.
     */
    public interface BarClickListener {
        void onBackClick();
        void onSelectImageClick();
    }
}
