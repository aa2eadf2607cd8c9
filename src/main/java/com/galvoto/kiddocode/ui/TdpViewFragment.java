/*
 * Hosts a TDPKitView kept in a static field, so a re-created fragment reuses the existing view,
 * gives it the new activity, and returns its content view. onPause and onResume forward to that
 * view. onViewCreated stretches the kit manager's relative layout to fill its parent and adds an
 * invisible transparent button at its bottom centre, and onDestroy removes that button, destroys
 * the view and clears the static field.
 */
package com.galvoto.kiddocode.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galvoto.kiddocode.R;

import hk.com.belnozo.TDPKit.TDPKitManager;
import hk.com.belnozo.TDPKit.TDPKitView;

public class TdpViewFragment extends Fragment {

    /**
     * Shared by all instances of this fragment; null after onDestroy, so the next onCreateView
     * builds a fresh view, while onPause and onResume use it directly.
     */
    private static TDPKitView tdpView;
    private Button sizeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An existing view is rebound to the current activity instead of being rebuilt.
        if (tdpView != null) {
            tdpView.setActivity(getActivity());
        }
        else {
            tdpView = new TDPKitView(getActivity());
        }
        return tdpView.GetView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The button is removed from the kit's layout before the view is destroyed and the field
        // cleared.
        if (sizeButton != null) {
            TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().removeView(sizeButton);
        }
        tdpView.onDestroy();
        tdpView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        TdpViewFragment.tdpView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        TdpViewFragment.tdpView.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ViewGroup.LayoutParams params = TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().getLayoutParams();
        // MATCH_PARENT in both directions makes the kit's layout fill the fragment's area.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().setLayoutParams(params);

        sizeButton = new Button(getActivity());
        sizeButton.setId(R.id.tdpViewSizeButton);
        RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
        sizeButton.setLayoutParams(paramsButton);
        sizeButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        sizeButton.setTextColor(getResources().getColor(android.R.color.white));
        // Added with white text on a transparent background but kept invisible, centred at the
        // bottom of the kit's layout.
        sizeButton.setVisibility(View.INVISIBLE);
        TDPKitManager.getInstance().getTDPKitView().getRelativeLayout().addView(sizeButton);
    }
}
