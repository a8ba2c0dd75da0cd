/*
 * Fills the notification layout from the fragment arguments "title", "subText" and
 * "notificationAction". It then picks the pair of NotificationEvents that the two buttons send.
 * The buttons are labelled Block and Allow for device alerts, or Mute and OK otherwise. The first
 * event of the pair always goes to the mute button and the second to the ok button. A click sends
 * all arguments in an explicit broadcast with notificationAction overwritten by that button's
 * event, and finishes the hosting activity.
 */
package com.allefen.tap.taplib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.notification.NotificationEvent;
import com.allefen.tap.taplib.receiver.TapNotificationActionReceiver;

/**
 * A kept-back notification shown over the unlocked screen, with the same two buttons as the
 * notification; a button press goes to TapNotificationActionReceiver and closes the overlay.
 */
public class NotificationOverlayFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tap_security_notification, container, false);
        // The arguments are used without a null check, so they must be set before the view is
        // created.
        final Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.text)).setText(args.getString("subText"));
        ((ImageView) view.findViewById(R.id.block_ic)).setImageResource(R.drawable.tap_mute_icon);
        NotificationEvent[] actions;
        // valueOf throws a NullPointerException when the name is missing and an
        // IllegalArgumentException when it matches no constant. Every other known event falls to
        // the default pair.
        switch (NotificationEvent.valueOf(args.getString("notificationAction"))) {
            case SHOW_NEW_DEVICE_JOINED_NOTIFICATION:
                actions = new NotificationEvent[]{NotificationEvent.NEW_DEVICE_JOINED_BLOCK_CLICKED, NotificationEvent.NEW_DEVICE_JOINED_ALLOW_CLICKED};
                break;
            case SHOW_DEVICE_CAME_ONLINE_NOTIFICATION:
                actions = new NotificationEvent[]{NotificationEvent.DEVICE_CAME_ONLINE_BLOCK_CLICKED, NotificationEvent.DEVICE_CAME_ONLINE_ALLOW_CLICKED};
                break;
            case SHOW_DEVICE_BLOCKED_NOTIFICATION:
                actions = new NotificationEvent[]{NotificationEvent.DEVICE_BLOCKED_NOTIFICATION_TURN_OFF, NotificationEvent.DEVICE_BLOCKED_NOTIFICATION_OK_CLICKED};
                break;
            default:
                actions = new NotificationEvent[]{NotificationEvent.TURN_OFF_SECURITY_MONITORING_BUTTON_CLICKED, NotificationEvent.OK_THANKS_BUTTON_CLICKED};
                break;
        }
        // Only the new-device and came-online cases get Block and Allow; a blocked-device alert
        // keeps Mute and OK.
        boolean deviceButtons = actions[0] == NotificationEvent.NEW_DEVICE_JOINED_BLOCK_CLICKED
                || actions[0] == NotificationEvent.DEVICE_CAME_ONLINE_BLOCK_CLICKED;
        ((TextView) view.findViewById(R.id.mute_text)).setText(deviceButtons ? R.string.tap_block : R.string.tap_mute);
        ((TextView) view.findViewById(R.id.ok_text)).setText(deviceButtons ? R.string.tap_allow : R.string.tap_ok_text);
        bind(view.findViewById(R.id.mute), actions[0], args);
        bind(view.findViewById(R.id.ok), actions[1], args);
        return view;
    }

    private void bind(View button, final NotificationEvent action, final Bundle args) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TapNotificationActionReceiver.class);
                intent.putExtras(args);
                // Overwrites the SHOW_ event copied from the arguments, so the receiver learns
                // which button was pressed instead of what was shown.
                intent.putExtra("notificationAction", action.name());
                getActivity().sendBroadcast(intent);
                // Finishing the activity closes the overlay; getActivity() must be non-null while
                // the view can still be clicked.
                getActivity().finish();
            }
        });
    }
}
