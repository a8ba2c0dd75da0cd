/*
 * Shows a message and a connect button, and the host activity must implement OnActivationListener,
 * because onAttach casts the context to it. What the click does depends on the adminAuthenticated
 * argument. When it is true, the click refreshes the launcher state directly. When it is false,
 * the click opens TapLiteActivity to ask for the password. Either way the listener is then told
 * true.
 */
package com.allefen.tap.taplib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.TapLiteLauncher;

/**
 * Offers to turn Tap Lite on: with the router login done it adds the shortcuts and starts the
 * background scans, else it opens Tap Lite to ask for the router password.
 */
public class TapLiteActivationFragment extends Fragment {

    /** Told once the user has turned Tap Lite on. */
    public interface OnActivationListener {
        void onTapLiteActivated(boolean activated);
    }

    private OnActivationListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnActivationListener throws ClassCastException here, at
        // attach time, not later on the click.
        listener = (OnActivationListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tap_fragment_activation, container, false);
        // Whoever creates the fragment must set its arguments, because getArguments() returning
        // null would throw here. A missing key counts as not authenticated.
        final boolean adminAuthenticated = getArguments().getBoolean("adminAuthenticated", false);
        ((TextView) view.findViewById(R.id.tap_message)).setText(getArguments().getString("message"));
        view.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adminAuthenticated) {
                    TapLiteLauncher.refreshState(true, true);
                } else {
                    startActivity(new Intent(getActivity(), TapLiteActivity.class));
                }
                // This is reached on both branches, so the host hears true as soon as the button
                // is pressed, before the password screen has given any result.
                listener.onTapLiteActivated(true);
            }
        });
        return view;
    }
}
