/*
 * Shows one of three panels in a ViewFlipper: a general feedback form when opened from settings or
 * the rate prompt, a model-number request for missing or failing IR codes when online, or a retry
 * screen when offline. onCreate copies the argument bundle into fields, and setupViews picks the
 * panel and binds only that panel's inputs. The send menu item then routes on the same
 * fromSettings/fromRate flags to sendFeedbackEmail or sendIrCodesReport, so each sender only
 * touches fields its panel set. Feedback upload runs on a background thread, then the UI thread
 * flips to the confirmation child and swaps the cached action bar config. handleBack reports a
 * result to the target fragment before deciding how back is consumed.
 */
package com.allefen.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.control.ControlManager;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.insights.kinesis.KinesisTracker;
import com.allefen.main.MainActivityHost;
import com.allefen.navigation.ActionBarConfig;
import com.allefen.navigation.BaseFragment;
import com.allefen.navigation.ConnectionRetry;
import com.allefen.navigation.FragmentNavigator;
import com.allefen.setup.DeviceSetupFragment;
import com.allefen.ui.ControlPadActivity;
import com.allefen.ui.RemoteControlFragment;
import com.allefen.ui.ResourceIds;
import com.allefen.util.AppInfo;
import com.allefen.util.AppUtils;
import com.allefen.util.CommandTextFormatter;
import com.allefen.util.DialogUtils;
import com.allefen.util.Logger2;
import com.allefen.util.ResourceUtil;
import com.allefen.util.SettingsKeys;
import com.allefen.util.SoftKeyboardResizer;
import com.allefen.util.TaskRunner;
import com.allefen.util.support.FeedbackUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedbackFragment extends BaseFragment {
    private static final String TAG = FeedbackFragment.class.getName();

    /**
     * Which of these are assigned depends on the panel chosen in setupViews; modelNumberField is
     * bound to the zendeskmodel view in the feedback form and to the model_num view in the IR
     * request panel.
     */
    private EditText subjectField, descriptionField, emailField, modelNumberField;
    private Spinner issueSpinner;
    private ViewFlipper flipper;
    private AlertDialog confirmDialog;
    /**
     * feedbackCommand is only read in the troubleshoot branch of setupViews, and platformName is
     * only set by the variant switch inside sendFeedbackEmail.
     */
    private String issueType, feedbackSubject, feedbackDescription, issueTag, feedbackModel,
            feedbackDevice, feedbackBrand, feedbackTag, feedbackCommand, platformName, curCodeset,
            testedCodeset;
    private boolean fromSettings;
    /**
     * True when the caller's class name matches one of three fragments; it changes the intro text,
     * the report reason, where sending navigates, and the result code sent back in handleBack.
     */
    private boolean passbackIsTroubleshoot = false;
    /**
     * Set in onAttach and passed to the keyboard helpers.
     */
    Activity activity = null;
    private boolean fromRate = false;
    /**
     * When the caller is DeviceSetupFragment, handleBack consumes back without popping, even when
     * online.
     */
    private boolean passbackIsSetup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from the inherited bundle. Subject, description, model and tag default to
        // null so later null checks can tell absence apart, while device, brand and codesets
        // default to empty strings.
        fromSettings = bundle.getBoolean("fromSettings", false);
        fromRate = bundle.getBoolean(SettingsKeys.KEY_FROM_RATE, false);
        feedbackSubject = bundle.getString("feedback_subject", null);
        feedbackDescription = bundle.getString("feedback_desc", null);
        feedbackTag = bundle.getString("tag", null);
        // Defaults to "" so the comparisons below never see null; they match fully qualified class
        // names, ignoring case.
        String passbackFragmentClazz = bundle.getString("passbackFragmentClazz", "");

        passbackIsTroubleshoot = passbackFragmentClazz.equalsIgnoreCase(RemoteControlFragment.class.getName())
                || passbackFragmentClazz.equalsIgnoreCase(TroubleshootFragment.class.getName())
                || passbackFragmentClazz.equalsIgnoreCase(DeviceSettingsFragment.class.getName());

        passbackIsSetup = passbackFragmentClazz.equalsIgnoreCase(DeviceSetupFragment.class.getName());

        // A non-null feedbackModel puts the feedback form into model-missing mode: the spinner is
        // hidden, the model number becomes required (its toast text is feedbackModel itself), and
        // the subject and tags change shape.
        feedbackModel = bundle.getString("feedback_model", null);
        feedbackDevice = bundle.getString("feedback_device", "");
        feedbackBrand = bundle.getString("feedback_brand", "");
        curCodeset = bundle.getString("curCodeset", "");
        testedCodeset = bundle.getString("testedCodeset", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here. flipper must be assigned before setupViews, because
        // every panel is looked up through it.
        View v = inflater.inflate(ResourceIds.LayoutIds.feedback, container, false);

        flipper = (ViewFlipper) v.findViewById(ResourceIds.ResIds.flipper);

        setupViews();

        SoftKeyboardResizer.attach(getActivity());

        // Opening from the rate prompt logs event 711; onDestroyView logs 712 with the same
        // context, screen and action.
        if (fromRate) {
            new InsightsEvent()
                    .setEventId(711)
                    .setContextId(158)
                    .setScreen("Send Feedback to Acme")
                    .setAction("Glad to rate")
                    .send();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also called from onViewStateRestored; since the config is cached, later calls only
        // reapply it.
        refreshActionBar();
    }

    @Override
    public void onStop(){
        // Hides the keyboard and dismisses the confirmation only if one was built and is still
        // showing; confirmDialog stays null until a send completes.
        AppUtils.hideKeyboard(activity, getActivity().getWindow().getDecorView());

        if (confirmDialog != null && confirmDialog.isShowing()) {
            DialogUtils.dismissDialog(confirmDialog);
        }

        super.onStop();
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        activity = a;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The category written here becomes the action bar title in refreshActionBar. This runs
        // before onResume, so the first cached config picks it up. If neither branch applies,
        // whatever category the caller supplied is used.
        if (passbackIsTroubleshoot) {
            bundle.putString("category", ResourceUtil.getString(ResourceIds.StringIds.troubleshootbtn_title));
        } else if (feedbackSubject != null && feedbackDescription != null) {
            bundle.putString("category", getString(ResourceIds.StringIds.request_ircode_missing_title, feedbackDevice));
        }
    }

    private void sendIrCodesReport() {
        // An empty model number only shows a toast; nothing is tracked and the fragment stays
        // open.
        if (TextUtils.isEmpty(modelNumberField.getText())) {
            Toast.makeText(getActivity(), ResourceUtil.getString(ResourceIds.StringIds.enter_model_name), Toast.LENGTH_LONG).show();
        } else {
            AppUtils.hideKeyboard(activity, modelNumberField);
            // The device type is derived from the device name string and decides below whether a
            // device id is attached.
            final int type = AppUtils.getDeviceType(feedbackDevice, getActivity());

            // Send Insights report for the IR Code missing for this brand
            InsightsEvent e = new InsightsEvent()
                    .setEventId(652)
                    .setCountryCode(ConfigStore.get(AppKeys.COUNTRY).name())
                    .setDeviceType(type)
                    .setBrand(feedbackBrand)
                    .setAppVersion(AppInfo.getAppVersion())
                    .setModel(modelNumberField.getText().toString())
                    .setReason(passbackIsTroubleshoot ? "IR Codeset Missing Button" : "IR Codes Not Working")
                    .setRoomId(RoomManager.getCurrentRoomId())
                    .setContextId(105);

            // A device id is attached only when the type is 2 and the current room has a device;
            // getRoomDevice is looked up twice.
            if (type == 2 && RoomManager.getRoomDevice(RoomManager.getCurrentRoom()) != null) {
                e.setDeviceId(RoomManager.getRoomDevice(RoomManager.getCurrentRoom()).getId());
            }

            // Optional fields are added only when non-empty. TextUtils.isEmpty also treats null as
            // empty, which covers feedbackCommand staying null outside the troubleshoot branch.
            if (!TextUtils.isEmpty(curCodeset)) {
                e.setCurrentCodeset(curCodeset);
            }

            if (!TextUtils.isEmpty(testedCodeset)) {
                e.setTestedCodeset(testedCodeset);
            }

            if (!TextUtils.isEmpty(feedbackCommand)) {
                e.setCommand(feedbackCommand);
            }

            // This report goes through KinesisTracker.track, while the other events here call
            // send() directly.
            KinesisTracker.getInstance().track(e);

            if (passbackIsTroubleshoot) {
                // Start the ControlPadActivity and clear out whatever is in the stack
                Intent intent = new Intent(getActivity(), ControlPadActivity.class);
                // CLEAR_TASK together with NEW_TASK makes ControlPadActivity the root of a fresh
                // task, discarding the back stack that led here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // Remove Current Fragment
                FragmentNavigator.popFragment(TAG, getActivity());
            }
        }
    }

    private void setupViews() {
        // All three panels are found up front, and each branch below makes exactly one of them
        // visible.
        LinearLayout feedbackscreen = (LinearLayout) flipper.findViewById(ResourceIds.ResIds.feedback_form_screen);
        LinearLayout requestcodelayout = (LinearLayout) flipper.findViewById(ResourceIds.ResIds.requestcodelayout);
        RelativeLayout initialcontainer = (RelativeLayout) flipper.findViewById(ResourceIds.ResIds.initial_container);

        if (fromSettings || fromRate) { // From settings menu or prompt to rate
            requestcodelayout.setVisibility(View.GONE);
            feedbackscreen.setVisibility(View.VISIBLE);
            initialcontainer.setVisibility(View.GONE);

            emailField = (EditText) feedbackscreen.findViewById(ResourceIds.ResIds.msg_email);
            AppUtils.showKeyboard(activity, TAG, emailField, 450);
            emailField.requestFocus();

            subjectField = (EditText) feedbackscreen.findViewById(ResourceIds.ResIds.msg_subject);
            // A null or empty subject becomes "", so the text "null" never appears in the field.
            subjectField.setText(TextUtils.isEmpty(feedbackSubject) ? "" : feedbackSubject);

            descriptionField = (EditText) feedbackscreen.findViewById(ResourceIds.ResIds.msg_desc);
            descriptionField.setText(TextUtils.isEmpty(feedbackDescription) ? "" : feedbackDescription);

            // Prefills the address that sendFeedbackEmail saves under "user_email" on every send,
            // so the last used email comes back next time.
            emailField.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("user_email", ""));

            modelNumberField = (EditText) feedbackscreen.findViewById(ResourceIds.ResIds.zendeskmodel);
            ((TextView) feedbackscreen.findViewById(ResourceIds.ResIds.zendeskmodeltitle)).setText(ResourceUtil.getString(ResourceIds.StringIds.model_number, ""));

            issueSpinner = (Spinner) feedbackscreen.findViewById(ResourceIds.ResIds.spinner_issue_type);

            // Model-missing mode hides the spinner and its label, but the spinner still gets its
            // adapter below, and sendFeedbackEmail still reads its selected item as issueType.
            if (feedbackModel != null) {
                issueSpinner.setVisibility(View.GONE);
                feedbackscreen.findViewById(ResourceIds.ResIds.feedback_label).setVisibility(View.GONE);
            }
            issueSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.hideKeyboard(FeedbackFragment.this.getActivity(), FeedbackFragment.this.getActivity().getWindow().getDecorView());
                    // Returning false leaves the touch unconsumed, so the spinner still opens
                    // after the keyboard is hidden.
                    return false;
                }
            });

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), ResourceIds.ArrayIds.issue_types, ResourceIds.LayoutIds.issue_type_spinner_item);
            issueSpinner.setAdapter(adapter);
        } else {
            if (!ControlManager.isOnline()) {
                // If no internet connection
                feedbackscreen.setVisibility(View.GONE);
                requestcodelayout.setVisibility(View.GONE);
                initialcontainer.setVisibility(View.VISIBLE);
                initialcontainer.setVisibility(View.VISIBLE);

                final TextView tv = (TextView) initialcontainer.findViewById(ResourceIds.ResIds.setup_hint);
                final Button start_btn = (Button) initialcontainer.findViewById(ResourceIds.ResIds.start_btn);
                tv.setText(Html.fromHtml(ResourceUtil.getString(ResourceIds.StringIds.no_network_msg)));
                start_btn.setText(ResourceUtil.getString(ResourceIds.StringIds.retry));
                start_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Retry reloads through ConnectionRetry only if the device is online now;
                        // otherwise it shows a toast and keeps the offline panel.
                        if (ControlManager.isOnline()) {
                            ConnectionRetry.reload(true);
                        } else {
                            Toast.makeText(getActivity(), ResourceUtil.getString(ResourceIds.StringIds.no_internet_paging_guide), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                // Request IR Codes for the brand and model number
                requestcodelayout.setVisibility(View.VISIBLE);
                feedbackscreen.setVisibility(View.GONE);
                initialcontainer.setVisibility(View.GONE);
                TextView reportirProblem = (TextView) flipper.findViewById(ResourceIds.ResIds.peel_help_url);
                TextView feedbackIntro = (TextView) flipper.findViewById(ResourceIds.ResIds.feedback_intro);

                modelNumberField = (EditText) flipper.findViewById(ResourceIds.ResIds.model_num);
                modelNumberField.requestFocus();
                AppUtils.showKeyboard(activity,TAG, modelNumberField, 450);

                ((TextView) flipper.findViewById(ResourceIds.ResIds.model_title)).setText(ResourceUtil.getString(ResourceIds.StringIds.brand_model_number, feedbackBrand, feedbackDevice));
                modelNumberField.setHint(ResourceUtil.getString(ResourceIds.StringIds.enter_dev_model_hint));

                // Outside troubleshooting, the intro names the device, and LinkMovementMethod
                // makes links in the help text clickable.
                if (!passbackIsTroubleshoot) {
                    feedbackIntro.setText(ResourceUtil.getString(ResourceIds.StringIds.peel_help_desc_new, feedbackDevice));
                    reportirProblem.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // The command comes from the bundle only here, and sendIrCodesReport later
                    // attaches it to the event. Underscores become spaces before formatting, e.g.
                    // "VOLUME_UP" becomes "VOLUME UP".
                    feedbackCommand = bundle.getString("feedback_command", "");
                    feedbackCommand = feedbackCommand.replaceAll("_", " ");
                    feedbackIntro.setText(ResourceUtil.getString(ResourceIds.StringIds.troubleshootbtn_not_working_title, feedbackBrand, feedbackDevice, CommandTextFormatter.format(feedbackCommand, getActivity())));
                    reportirProblem.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Sending routes on the same flags setupViews used, so each sender finds its own panel's
        // fields bound. Every menu item is reported as handled.
        if (menuItem.getItemId() == ResourceIds.ResIds.menu_send) {
            if (fromSettings || fromRate) {
                sendFeedbackEmail();
            } else {
                sendIrCodesReport();
            }
        }
        return true;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        refreshActionBar();
    }

    @Override
    public void refreshActionBar() {
        // The config is built once and cached, so the state at the first call fixes the title and
        // buttons even if connectivity changes. Every online mode gets the send button.
        if (actionBarConfig == null) {
            // Offline, the title is the no-internet string and the button list is null, so the
            // offline panel gets no send item.
            if (!ControlManager.isOnline()) {
                actionBarConfig = new ActionBarConfig(ActionBarConfig.ActionBarVisibility.ActionBarShown, ActionBarConfig.IndicatorVisibility.IndicatorShown,
                        ActionBarConfig.LogoVisibility.LogoHidden, ResourceUtil.getString(ResourceIds.StringIds.no_internet), null);
            } else {
                List<Integer> buttons = new ArrayList<>();
                buttons.add(ResourceIds.ResIds.menu_send);
                actionBarConfig = new ActionBarConfig(ActionBarConfig.ActionBarVisibility.ActionBarShown, ActionBarConfig.IndicatorVisibility.IndicatorShown,
                        ActionBarConfig.LogoVisibility.LogoHidden, bundle.getString("category"), buttons);
            }
        }
        // Applied on every call, including when the cached config was reused.
        applyActionBar(actionBarConfig);
    }

    // Validates the form and uploads the feedback report
    private void sendFeedbackEmail() {
        // The checks run in order, and the first failure shows a toast and uploads nothing.
        // Model-missing mode requires a model number. Otherwise a description is required, along
        // with a spinner choice other than the prompt entry.
        if (!AppInfo.EmailValidator.isValid(emailField.getText().toString())) {
            Toast.makeText(getActivity(), ResourceIds.StringIds.enter_valid_email, Toast.LENGTH_LONG).show();
        } else if (feedbackModel != null && modelNumberField.getText().length() == 0) {
            Toast.makeText(getActivity(), feedbackModel, Toast.LENGTH_LONG).show();
        } else if (feedbackModel == null && descriptionField.getText().length() == 0) {
            Toast.makeText(getActivity(), ResourceUtil.getString(ResourceIds.StringIds.enter_desc), Toast.LENGTH_LONG).show();
        } else if (feedbackModel == null && issueSpinner != null
                && issueSpinner.getSelectedItem().toString().equals(ResourceUtil.getString(ResourceIds.StringIds.issue_prompt))) {
            Toast.makeText(getActivity(), ResourceUtil.getString(ResourceIds.StringIds.issue_prompt), Toast.LENGTH_LONG).show();
        } else {
            if (getActivity() != null) {
                ((MainActivityHost) getActivity()).showProgress(true);
            }
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);

            // Email and issue type are saved before the upload starts, so they persist even if it
            // fails; the background task reads issue_type back from prefs.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            issueType = issueSpinner.getSelectedItem().toString();

            prefs.edit().putString("user_email", emailField.getText().toString()).apply();
            prefs.edit().putString("issue_type", issueType).apply();

            TaskRunner.runInBackground(TAG, "report feedback", new Runnable() {
                @Override
                public void run() {
                    try {
                        // The description is built as subject, newline, description, then optional
                        // zipcode and country lines, the issue type outside model-missing mode,
                        // and the model number or N/A. For example, "Crash", "On launch", country
                        // US, issue "Bug" and no model give "Crash\nOn launch\nCountry: US\nIssue
                        // Type: Bug\nModel Number: N/A".
                        feedbackDescription = subjectField.getText().toString() + "\n" + descriptionField.getText().toString();

                        if (prefs.contains("zipcode")) {
                            feedbackDescription += "\nZipcode: " + prefs.getString("zipcode", "");
                        }

                        if (prefs.contains("country")) {
                            feedbackDescription += "\nCountry: " + prefs.getString("country", "");
                        }

                        if (feedbackModel == null) {//issue type only when not model missing
                            feedbackDescription += "\nIssue Type: " + prefs.getString("issue_type", "");
                        }
                        feedbackDescription += "\nModel Number: " + (modelNumberField.getText().toString().length() > 0 ? modelNumberField.getText().toString() : "N/A");
                        HashMap<String, String> params = new HashMap<>();

                        // Only these three variants set platformName; any other variant leaves it
                        // unchanged.
                        switch (ConfigStore.get(AppKeys.APP_VARIANT)) {
                            case SSR_S4:
                                platformName = "S4";
                                break;
                            case SSR:
                                platformName = "S5";
                                break;
                            case PSR:
                                platformName = "Acme";
                                break;
                        }
                        issueType = issueSpinner.getSelectedItem().toString();

                        // Maps the selected spinner text to a tag string by comparing against each
                        // issue_type resource. When several compare equal, the last match wins.
                        if (issueType.equals(ResourceUtil.getString(ResourceIds.StringIds.issue_type1))) {
                            issueTag = ResourceUtil.getString(ResourceIds.StringIds.tag1);
                        }

                        if (issueType.equals(getString(ResourceIds.StringIds.issue_type2))) {
                            issueTag = ResourceUtil.getString(ResourceIds.StringIds.tag2);
                        }

                        if (issueType.equals(getString(ResourceIds.StringIds.issue_type3))) {
                            issueTag = ResourceUtil.getString(ResourceIds.StringIds.tag3);
                        }

                        if (issueType.equals(getString(ResourceIds.StringIds.issue_type4))) {
                            issueTag = ResourceUtil.getString(ResourceIds.StringIds.tag4);
                        }

                        if (issueType.equals(getString(ResourceIds.StringIds.issue_type5))) {
                            issueTag = ResourceUtil.getString(ResourceIds.StringIds.tag5);
                        }

                        if (issueType.equals(getString(ResourceIds.StringIds.issue_type6))) {
                            issueTag = ResourceUtil.getString(ResourceIds.StringIds.tag6);
                        }

                        if (issueType.equals(getString(ResourceIds.StringIds.issue_type7))) {
                            issueTag = ResourceUtil.getString(ResourceIds.StringIds.tag7);
                        }

                        if (issueType.equals(getString(ResourceIds.StringIds.issue_type8))) {
                            issueTag = ResourceUtil.getString(ResourceIds.StringIds.tag8);
                        }

                        params.put("desc", feedbackDescription);
                        params.put("email", emailField.getText().toString());
                        // The codename is always "PSR", whatever the app variant.
                        params.put("codename", "PSR");

                        try {
                            // User details are optional. Any exception skips the rest of this
                            // block, so sex and user-id may both be absent.
                            params.put("sex", String.valueOf(RoomManager.getUser().getGender()));
                            params.put("user-id", RoomManager.getUser().getUserId());
                        } catch (Exception e) {
                            // user info may be unavailable
                        }

                        if (feedbackModel == null) {
                            params.put("subject", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "N/A") + " -- " + issueType);
                            params.put("tags", "android handset feedback " + issueTag + " " + platformName + " " + Build.MANUFACTURER + " "
                                    + (feedbackTag == null ? "" : feedbackTag + " ") + "PSR");
                            params.put("subject", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "N/A") + " -- "
                                    + issueTag + " -- " + modelNumberField.getText().toString() + " -- " + params.get("user-id"));
                        } else {
                            // In model-missing mode, the subject is country, the caller's
                            // feedback_tags, the typed model and the user id, each joined by " --
                            // ". The tags always start with "android handset ircode_notworking"
                            // and end with "PSR".
                            params.put("subject", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "N/A") + " -- "
                                    + bundle.getString("feedback_tags", "") + " -- " + modelNumberField.getText().toString() + " -- " + params.get("user-id"));
                            params.put("tags", "android handset ircode_notworking " + issueTag + " "
                                    + platformName + " " + Build.MANUFACTURER + " " + (feedbackTag == null ? "" : feedbackTag + " ") + "PSR");
                        }

                        try {
                            // The state dumps are optional, and any failure just leaves them out
                            // of the upload.
                            params.put("content-string", RoomManager.dumpState());
                            params.put("control-string", ControlManager.instance.toString());
                        } catch (Exception e) {
                            // state dumps are optional
                        }
                        // The attached file path is
                        // dataDir/shared_prefs/<package>_preferences.xml, where Android stores the
                        // default SharedPreferences used above.
                        FeedbackUploader.upload(params, null, new File(getActivity().getApplicationInfo().dataDir + "/shared_prefs", getActivity().getPackageName() + "_preferences.xml"));

                        // Event 652 with context 105, the same ids as the IR report, but without
                        // its detail fields.
                        new InsightsEvent()
                                .setEventId(652)
                                .setContextId(105)
                                .send();
                    } catch (Exception e) {
                        // Any failure while building or uploading is only logged, and execution
                        // still continues to the confirmation step below.
                        Logger2.error(TAG, TAG, e);
                    }

                    flipper.findViewById(ResourceIds.ResIds.support_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getSupportUrl())));
                        }
                    });

                    // The confirmation is posted back to the UI thread. If the fragment is
                    // detached or the activity is finishing, it returns early, leaving the
                    // progress indicator as it was.
                    TaskRunner.runOnUiThread(TAG, "confirmation", new Runnable() {
                        @Override
                        public void run() {

                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            if (getActivity() != null) {
                                ((MainActivityHost) getActivity()).showProgress(false);
                            }
                            confirmDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(ResourceIds.StringIds.confirm_title)
                                    .setMessage(ResourceIds.StringIds.feedback_confirm_msg)
                                    .setPositiveButton(ResourceIds.StringIds.okay, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Pressing OK pops this fragment off the navigation
                                            // stack.
                                            FragmentNavigator.popFragment(TAG, getActivity());
                                        }
                                    })
                                    .create();
                            // Child 1 of the flipper is the confirmation view. The new config has
                            // no buttons, so the cached send item is removed once refreshActionBar
                            // reapplies it.
                            flipper.setDisplayedChild(1);
                            actionBarConfig = new ActionBarConfig(ActionBarConfig.ActionBarVisibility.ActionBarShown, ActionBarConfig.IndicatorVisibility.IndicatorShown,
                                    ActionBarConfig.LogoVisibility.LogoHidden, bundle.getString("category"), null);
                            refreshActionBar();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the 711 event logged in onCreateView when opened from the rate prompt.
        if (fromRate) {
            new InsightsEvent()
                    .setEventId(712)
                    .setContextId(158)
                    .setScreen("Send Feedback to Acme")
                    .setAction("Glad to rate")
                    .send(); }
    }

    @Override
    public boolean handleBack() {
        boolean handled = true;

        // With a target fragment and no troubleshoot caller, being offline closes the whole task
        // via finishAffinity. Being online reports RESULT_OK, then consumes back without popping
        // if navigation is locked or the caller was setup.
        if (getTargetFragment() != null) {
            if (!passbackIsTroubleshoot) {
                if (!ControlManager.isOnline()) {
                    //No internet connectivity
                    getActivity().finishAffinity();

                    return handled;
                } else {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    handled = AppUtils.isNavigationLocked() || passbackIsSetup ? true : super.handleBack();
                }
            } else {
                // Troubleshoot callers get RESULT_CANCELED, then the default back handling runs.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                handled = super.handleBack();
            }
        } else {
            // Without a target fragment, nothing is reported back, and the default back handling
            // decides.
            handled = super.handleBack();
        }

        return handled;
    }
}
