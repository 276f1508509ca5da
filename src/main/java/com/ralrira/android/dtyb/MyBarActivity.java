/*
 * Fragment that inflates the title bar layout and sends clicks on its back title and back image to
 * the hosting activity through the nested OnBackClickListener, which is captured when the fragment
 * attaches.
 */
package com.ralrira.android.dtyb;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Title bar fragment of the inner screens. Taps on the back text and the back image go to the
 * host's OnBackClickListener.
 */
public class MyBarActivity extends Fragment {
    OnBackClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means every host activity must implement OnBackClickListener; otherwise
        // attaching throws ClassCastException.
        listener = (OnBackClickListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_my_bar, container, false);
        // One listener serves both views, so a tap on either calls onBackClick once on the host.
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackClick();
            }
        };
        v.findViewById(R.id.BackTitle).setOnClickListener(back);
        v.findViewById(R.id.BackImage).setOnClickListener(back);
        return v;
    }

    public interface OnBackClickListener {
        void onBackClick();
    }
}
