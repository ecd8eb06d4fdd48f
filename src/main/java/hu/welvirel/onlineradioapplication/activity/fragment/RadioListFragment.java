/*
 * Shows the station list in a RecyclerView, switches it between all stations, liked stations and
 * search results in a chosen order, and starts playback of a tapped station. listState and
 * orderState together decide which RadioManager list the adapter shows, and the handlers that
 * change them swap the adapter's dataset and call notifyDataSetChanged. refreshData repeats that
 * choice on the UI thread when RadioManager notifies its delegate or a pull-to-refresh download
 * finishes. init runs after the views are bound and builds the adapter that the other handlers
 * use. A spinner menu leads to ordering, contact, data usage, battery optimization, subscription
 * and settings screens, and logs each pick as an analytics event.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.InterstitialAd;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.activity.SettingsActivity;
import hu.welvirel.onlineradioapplication.activity.SettingsActivity_;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.ListState;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.OrderState;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.service.DialogBoxService;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;
import hu.welvirel.onlineradioapplication.service.MyLog;
import hu.welvirel.onlineradioapplication.service.PowerSaverHelper;
import hu.welvirel.onlineradioapplication.util.Callback;
import hu.welvirel.onlineradioapplication.util.Callback2;
import hu.welvirel.onlineradioapplication.util.SpinnerAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@EFragment(R.layout.fragment_radio_list)
public class RadioListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    @Bean
    RadioManager radioManager;
    @Bean
    NetworkManager networkManager;
    @Bean
    PlayerManager playerManager;
    @Bean
    FirebaseManager firebaseManager;
    @Bean
    NotificationPopupManager notificationPopupManager;
    /**
     * Index order matters: orderPressed stores the chosen position as text in .defaultOrderBy, and
     * init reads it back as an index into this array. For example, picking LETTER_ASC saves "3"
     * and restores LETTER_ASC on the next start, so reordering entries would change what saved
     * files mean.
     */
    private OrderState[] orderes = new OrderState[]{OrderState.DEFAULT, OrderState.POP_ASC, OrderState.POP_DESC, OrderState.LETTER_ASC, OrderState.LETTER_DESC};
    @ViewById
    ImageView logoImage;
    @ViewById
    ImageButton voiceSearch;
    @ViewById
    ImageButton likeButton;
    @ViewById
    ImageButton closeButton;
    @ViewById
    LinearLayout naviBar;
    @ViewById
    RelativeLayout actionBar;
    @ViewById
    SwipeRefreshLayout mSwipeRefreshLayout;
    @ViewById
    EditText searchEditText;
    SharedPreferences preferences;
    /**
     * Ordering for the all-stations view: DEFAULT shows getRadioStationList as it is, and any
     * other value shows getOrderedRadioStationList.
     */
    private OrderState orderState = OrderState.DEFAULT;
    /**
     * Which list the adapter shows: ORDER (all stations), LIKE or SEARCH. refreshData picks its
     * dataset from this.
     */
    private ListState listState = ListState.ORDER;
    private TextWatcher searchWatcher;
    private RecyclerView recyclerView;
    /**
     * Device-wide received plus sent byte count taken in init; the data traffic menu subtracts it
     * to report usage since then.
     */
    private long startedDatatraffic = 0;
    private RadioListAdapter mAdapter;
    private String TAG = "TAG";
    private InterstitialAd mInterstitialAd;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Shared by the list adapter and voice search, so a tap and a spoken exact match both go
     * through loadRadio with mediaButtons false.
     */
    final RadioListAdapter.OnItemClickListener onclick = new RadioListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(RadioStation item) {
            loadRadio(item, false);
        }
    };

    public ListState getListState() {
        return this.listState;
    }

    /**
     * Opens the web page in a browser; any failure to start the activity, such as no app for the
     * intent, is swallowed.
     */
    @Click(R.id.logoImage)
    public void logoClicked(){
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://stationhub.example?utm_source=android&utm_medium=logo&utm_campaign=android_click"));
            startActivity(browserIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Toggles the liked view. Entering LIKE refilters the liked stations before showing them.
     * Leaving returns to ORDER and shows the plain list for DEFAULT order or the ordered list
     * otherwise, the same choice refreshData makes for ORDER.
     */
    @Click(R.id.likeButton)
    public void likedPressed() {
        if (listState != ListState.LIKE) {
            likeButton.setImageResource(R.drawable.sziv_full);
            listState = ListState.LIKE;
            radioManager.filterLikedStations();
            mAdapter.setDataset(radioManager.getOrderedLikedRadioStationList());
        } else {
            likeButton.setImageResource(R.drawable.sziv);
            listState = ListState.ORDER;
            if (orderState == OrderState.DEFAULT) {
                mAdapter.setDataset(radioManager.getRadioStationList());
            } else {
                mAdapter.setDataset(radioManager.getOrderedRadioStationList());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Lists orderes in a dialog; the tapped position becomes both the new orderState and the value
     * saved for the next start.
     */
    public void orderPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(networkManager.getLocalized("app-order_title"));
        final ArrayAdapter<OrderState> m_adapter = new ArrayAdapter<OrderState>(getActivity(), android.R.layout.select_dialog_item);
        m_adapter.addAll(orderes);
        builder.setNegativeButton(networkManager.getLocalized("app-cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(m_adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                orderState = orderes[which];
                // Writes the index as UTF-8 digits, e.g. "2" for POP_DESC, into the app's files
                // directory, where init reads it back.
                networkManager.saveFile(new ByteArrayInputStream(Integer.toString(which).getBytes(StandardCharsets.UTF_8)), getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/.defaultOrderBy");
                radioManager.orderRadioStations(orderState);
                // The list shown (all, liked or found stations) stays, in the new order.
                refreshData();
            }
        });

        builder.show();
    }

    /**
     * Starts voice search only when RECORD_AUDIO is already granted; otherwise it requests the
     * permission with request code 1 and returns without starting.
     */
    void doPermAudio() {
        int PermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        if (PermissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.i("I", "RECORD_AUDIO OK");
            voiceSearchStart();
        } else {
            Log.i("I", "RECORD_AUDIO MISSING");
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }

    }

    /**
     * Runtime permission checks apply from Android 6.0 (M); older versions grant RECORD_AUDIO at
     * install, so search starts directly.
     */
    @Click(R.id.voiceSearch)
    public void voicePressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            doPermAudio();
        } else {
            voiceSearchStart();
        }
    }

    /**
     * Shows a pulsing microphone popup, listens for speech and puts the best match into the search
     * box. A fixed 5000 ms timer stops listening and dismisses the popup whether or not a result
     * came; the recognizer itself is destroyed in onResults or onError.
     */
    public void voiceSearchStart() {
        final PopupWindow voicePopup = new PopupWindow(getActivity());
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        View popupView = layoutInflater.inflate(R.layout.view_voice_search, null);

        TextView title = popupView.findViewById(R.id.voiceSearch_title);
        ImageView image = popupView.findViewById(R.id.voiceSearch_image);
        TextView message = popupView.findViewById(R.id.voiceSearch_message);

        title.setText(networkManager.getLocalized("app-voice_search_title"));
        message.setText(networkManager.getLocalized("app-voice_search_message"));

        // Pulses the image between 100% and 120% around its centre, reversing every 600 ms without
        // end until the popup is dismissed.
        ScaleAnimation scaledown = new ScaleAnimation(
                1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaledown.setDuration(600);
        scaledown.setRepeatMode(Animation.REVERSE);
        scaledown.setRepeatCount(Animation.INFINITE);
        scaledown.initialize(image.getWidth(), image.getHeight(), image.getWidth(), image.getHeight());
        image.setAnimation(scaledown);

        voicePopup.setContentView(popupView);
        voicePopup.setElevation(10f);
        // The popup is a square half the width of the activity's root content view, e.g. 540 by
        // 540 px on a 1080 px wide layout.
        voicePopup.setWidth(container.getWidth() / 2);
        voicePopup.setHeight(container.getWidth() / 2);
        voicePopup.showAtLocation(container, Gravity.CENTER_HORIZONTAL, 0, 0);
        voicePopup.update();

        final Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "hu.welvirel.onlineradioapplication");

        final SpeechRecognizer mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity().getApplicationContext());
        mSpeechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                //getting all the matches
                ArrayList<String> matches = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if (matches == null) {
                    MyLog.addMessage("No voice results");
                } else {
                    MyLog.addMessage("Printing matches: ");
                    for (String result : matches) {
                        Log.d(TAG, result);
                    }
                    // Setting the text calls the search TextWatcher synchronously while
                    // searchPressed has it attached, which refilters the search list checked
                    // below.
                    searchEditText.setText(matches.get(0));
                    // Plays the station directly only when the search yields exactly one station
                    // whose name equals the spoken text ignoring case; otherwise the user picks
                    // from the shown results.
                    if (radioManager.getOrderedSearchRadioStationList().size() == 1 && radioManager.getOrderedSearchRadioStationList().get(0).getR_name().toLowerCase().equals(searchEditText.getText().toString().toLowerCase())) {
                        onclick.onItemClick(radioManager.getOrderedSearchRadioStationList().get(0));
                    }

                }
                mSpeechRecognizer.destroy();


            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                MyLog.addMessage("Ready for speech");
            }

            @Override
            public void onError(int error) {
                MyLog.addMessage("Error listening for speech: " + error);
                mSpeechRecognizer.destroy();
            }

            @Override
            public void onBeginningOfSpeech() {
                MyLog.addMessage("Speech starting");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {

            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }
        });

        mSpeechRecognizer.startListening(recognizerIntent);
        // The handler is created on the clicking (main) thread, so the timeout runs there too and
        // may touch the popup.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mSpeechRecognizer.stopListening();
                voicePopup.dismiss();
            }
        }, 5000);

    }

    /**
     * Enters search mode: each text change refilters RadioManager's search list and shows it. Each
     * call creates a new watcher and stores it in searchWatcher, which closePressed later removes.
     */
    @Click(R.id.searchButton)
    public void searchPressed() {
        MyLog.addMessage("SEARCH CLICKED!");
        listState = ListState.SEARCH;
        searchWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                radioManager.filterSearchStations(searchEditText.getText().toString());
                mAdapter.setDataset(radioManager.getOrderedSearchRadioStationList());
                mAdapter.notifyDataSetChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
        searchEditText.addTextChangedListener(searchWatcher);

        // Cross-fades the bars: the navigation bar fades out over 300 ms and only then is hidden,
        // after which the action bar is shown and fades in. closePressed leaves the action bar at
        // alpha 0, which this fade starts from.
        naviBar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                naviBar.setVisibility(View.GONE);
                actionBar.setVisibility(View.VISIBLE);
                actionBar.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });
            }
        });
    }

    /**
     * Leaves search mode: detaching the watcher stops typing from refiltering, then the stations
     * are reordered with the current orderState and the ordered all-stations list is shown.
     */
    @Click(R.id.closeButton)
    void closePressed() {
        dismissKeyboard();
        listState = ListState.ORDER;
        searchEditText.removeTextChangedListener(searchWatcher);
        radioManager.orderRadioStations(orderState);
        mAdapter.setDataset(radioManager.getOrderedRadioStationList());
        mAdapter.notifyDataSetChanged();

        // Reverse of the searchPressed cross-fade, leaving the action bar at alpha 0 for the next
        // search.
        actionBar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                actionBar.setVisibility(View.GONE);
                naviBar.setVisibility(View.VISIBLE);
                naviBar.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });
            }
        });
    }

    /**
     * Runs once the views are injected. With restricted-area access and the save-favourite setting
     * on, it starts in the liked view; otherwise it clears that setting and applies the order
     * saved in .defaultOrderBy, falling back to the unordered list when the file reads empty.
     */
    @AfterViews
    public void init() {
        startedDatatraffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        logoImage.setImageResource(R.drawable.logo_big);
        naviBar.setVisibility(View.VISIBLE);
        actionBar.setVisibility(View.GONE);
        initSettingsMenu();

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = getActivity().findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        // One column in portrait, two in landscape; onConfigurationChanged repeats this choice.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new GridLayoutManager(getActivity(), 1);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        if (MyGoogleBilling.getInstance().allowRestrictedArea() && preferences.getBoolean(SettingsActivity.SETTINGS_SAVE_FAV_SELECTED_KEY, false)) {
            mAdapter = new RadioListAdapter(getActivity(), radioManager.getOrderedLikedRadioStationList());
            // listState is still ORDER here, so likedPressed takes its LIKE branch, sets the heart
            // icon and refilters the liked stations.
            likedPressed();
        } else {
            preferences.edit().putBoolean(SettingsActivity.SETTINGS_SAVE_FAV_SELECTED_KEY, false).apply();
            String defaultOrderBy = networkManager.readFile(".defaultOrderBy");
            if (!defaultOrderBy.equals("")) {
                // Trimmed so surrounding whitespace in the file doesn't reach parseInt; the value
                // indexes orderes, e.g. "4" gives LETTER_DESC.
                int id = Integer.parseInt(defaultOrderBy.trim());
                orderState = orderes[id];
                radioManager.orderRadioStations(orderState);
                mAdapter = new RadioListAdapter(getActivity(), radioManager.getOrderedRadioStationList());
            } else {
                mAdapter = new RadioListAdapter(getActivity(), radioManager.getRadioStationList());
            }
        }
        mAdapter.setOnItemClickListener(onclick);
        recyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Registered last, after mAdapter exists, because refreshData dereferences the adapter
        // whenever RadioManager calls back.
        radioManager.addDelegate(() -> refreshData());
    }


    /**
     * Builds the settings dropdown from localized labels paired by position with icons. The last
     * entry is blank with icon 0, and the spinner rests at position adapter.getCount() so that no
     * real item shows as chosen. The settings button opens the dropdown by clicking the spinner.
     */
    protected void initSettingsMenu() {
        String[] CHOICES = {
                networkManager.getLocalized("app-order_title"),
                networkManager.getLocalized("app-settings-contact"),
                networkManager.getLocalized("app-settings-datatraffic"),
                networkManager.getLocalized("app-settings-doze"),
                networkManager.getLocalized("app-settings-subscription"),
                networkManager.getLocalized("app-other-settings"),
                ""
        };
        Spinner spinner = getActivity().findViewById(R.id.settings_list);

        final SpinnerAdapter adapter = new SpinnerAdapter(getActivity().getApplicationContext(), CHOICES, new int[]{R.drawable.nyilak, R.drawable.ic_envelope_regular, R.drawable.ic_cloud_download_white_32dp, R.drawable.ic_all_inclusive_black_32dp, R.drawable.ic_money_bill_alt_regular, R.drawable.ic_cog_solid, 0});
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getCount(), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignores the resting position, both on first layout and after the reset at the
                // end of this method.
                if (adapter.getCount() == position) {
                    return;
                }
                Bundle params = new Bundle();
                // Branches are chosen by comparing label text, not position, so branch order
                // decides the outcome if two keys localize to the same text.
                if (CHOICES[position].equals(networkManager.getLocalized("app-order_title"))) {
                    orderPressed();
                    params.putString("menu", "order");
                } else if (CHOICES[position].equals(networkManager.getLocalized("app-settings-contact"))) {
                    try {

                        // Opens the chat link when the messaging app is installed; otherwise it
                        // sends an email to info@ the app host with the contact label, " - App ",
                        // versionName, "-" and versionCode as subject. Both version strings stay
                        // empty if the package lookup fails. Any exception, such as no app for the
                        // intent, skips the "menu" parameter.
                        if (messengerInstalled()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.me/stationhub"));
                            startActivity(browserIntent);
                        } else {
                            String versionName = "";
                            String versionCode = "";
                            try {
                                PackageInfo pInfo = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                versionName = pInfo.versionName;
                                versionCode = String.valueOf(pInfo.versionCode);
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                            Intent intent_email = new Intent(Intent.ACTION_SENDTO);
                            intent_email.setData(Uri.parse("mailto:info@" + getString(R.string.apphost))); // only email apps should handle this
                            intent_email.putExtra(Intent.EXTRA_SUBJECT, networkManager.getLocalized("app-settings-contact") + " - App " + versionName + "-" + versionCode);
                            startActivity(intent_email);
                        }
                        params.putString("menu", "contact");
                    } catch (Exception e) {
                    }

                } else if (CHOICES[position].equals(networkManager.getLocalized("app-settings-subscription"))) {
                    String title = networkManager.getLocalized("app-settings-subscription");
                    // Subscribers only see a notice; others get the billing payment flow, and any
                    // exception from it is reported through sendLogToAdmin.
                    if (MyGoogleBilling.getInstance().allowRestrictedArea()) {
                        String message = networkManager.getLocalized("app-subscription-live");
                        DialogBoxService.getInstance().showDialog(getActivity(), title, message, networkManager.getLocalized("app-ok"), 0, null);


                    } else {
                        try {
                            MyGoogleBilling.getInstance().setNetworkManager(getActivity());
                            MyGoogleBilling.getInstance().openPaymantLayer(getActivity(), title);

                        } catch (Exception e) {
                            networkManager.sendLogToAdmin(e);
                        }
                    }
                    params.putString("menu", "subscription");

                } else if (CHOICES[position].equals(networkManager.getLocalized("app-settings-datatraffic"))) {
                    long rx = TrafficStats.getTotalRxBytes();
                    long tx = TrafficStats.getTotalTxBytes();

                    // TrafficStats returns UNSUPPORTED where the counters are unavailable, and
                    // then a notice is shown instead of a figure.
                    if (rx != TrafficStats.UNSUPPORTED && tx != TrafficStats.UNSUPPORTED) {
                        Long totalBytes = rx + tx;
                        // Usage since init in whole megabytes by integer division: a difference of
                        // 3,670,016 bytes gives 3,670,016 / 1024 / 1024 = 3 MB, with 3.5
                        // truncated. The message is HTML for the dialog.
                        String message = "<br>" + networkManager.getLocalized("app-datatraffic-size") + " <font color=\"#FF0000\">" + (totalBytes - startedDatatraffic) / 1024 / 1024 + "MB </font>";
                        message += "<br><br><br>" + networkManager.getLocalized("app-datatraffic-dscr") + "<br>";

                        DialogBoxService.getInstance().showDialog(getActivity(), networkManager.getLocalized("app-settings-datatraffic"), message, networkManager.getLocalized("app-ok"), 0, null);
                    } else {
                        DialogBoxService.getInstance().showDialog(getActivity(), networkManager.getLocalized("app-settings-datatraffic"), networkManager.getLocalized("app-datatraffic-nosupport"), networkManager.getLocalized("app-ok"), 0, null);
                    }
                    params.putString("menu", "datatraffic");
                } else if (CHOICES[position].equals(networkManager.getLocalized("app-settings-doze"))) {
                    // The doze and other-settings branches add no "menu" parameter, so their event
                    // is logged with an empty bundle.
                    getBatteryPermission(getActivity());
                } else if (CHOICES[position].equals(networkManager.getLocalized("app-other-settings"))) {
                    Intent intent = new Intent(getActivity(), SettingsActivity_.class);
                    startActivity(intent);
                }

                firebaseManager.logEvent("settings_menu_click", params);
                // Puts the spinner back at the resting position so that picking the same item
                // again fires onItemSelected.
                spinner.setSelection(adapter.getCount(), false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ImageButton settingsButton = getActivity().findViewById(R.id.settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });

    }

    /**
     * Offers the battery-optimization exemption at most once while the preference flag persists:
     * the flag in the "default" preferences is set as soon as the dialog is shown, whatever the
     * user answers. It is skipped when getLocalized hands back the key unchanged or when no
     * whitelisting intent is available.
     */
    public void openBatteryPermissionIfNeed(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("default", Context.MODE_PRIVATE);

        if (!sp.getBoolean("openBatteryPermissionIfNeed", false) && !networkManager.getLocalized("app-battery-optimization").equals("app-battery-optimization") && PowerSaverHelper.prepareIntentForWhiteListingOfBatteryOptimization(activity, activity.getApplicationContext().getPackageName(), false) != null) {
            DialogBoxService.getInstance().showDialog(activity, networkManager.getLocalized("app-settings-doze"), networkManager.getLocalized("app-battery-optimization"), networkManager.getLocalized("app-ok"), 0, new Callback<Integer>() {
                @Override
                public void handle(Integer result) {
                    getBatteryPermission(activity);
                    DialogBoxService.getInstance().closeDialogBox();
                }
            }, null, networkManager.getLocalized("app-cancel"));

            activity.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean("openBatteryPermissionIfNeed", true).apply();

        }

    }

    public void getBatteryPermission(Activity activity) {
        // PowerSaverHelper prepares the exemption intent for this package; a null result means
        // there is nothing to ask for.
        Intent permIntent = PowerSaverHelper.prepareIntentForWhiteListingOfBatteryOptimization(activity, activity.getApplicationContext().getPackageName(), false);
        if (permIntent != null) {
            try {
                // The result comes back to the activity with request code BATTERY_OPTIMIZATION, not
                // to this fragment.
                activity.startActivityForResult(permIntent, MainActivity.BATTERY_OPTIMIZATION);
            } catch (Exception e) {
                networkManager.sendLogToAdmin(e);
                // A failed launch reports type 0, the failure toast. A missing intent reports type
                // 1, the success toast.
                batteryPermissionEnd(0);
            }

        } else {
            batteryPermissionEnd(1);
        }

    }

    /**
     * Shows the failure toast for type 0 and the success toast for any other value, then logs the
     * type as a string under battery_permission.
     */
    public void batteryPermissionEnd(int type) {
        if (type == 0) {
            Toast.makeText(getActivity().getApplicationContext(), networkManager.getLocalized("app-permission-faild"), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity().getApplicationContext(), networkManager.getLocalized("app-permission-success"), Toast.LENGTH_LONG).show();
        }

        firebaseManager.logEvent("battery_permission", "" + type);
    }


    /**
     * Detects the messaging app by looking up its package; NameNotFoundException means it is not
     * installed.
     */
    public boolean messengerInstalled() {
        boolean installed;
        try {
            getActivity().getApplicationContext().getPackageManager().getApplicationInfo("com.facebook.orca", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Reapplies the current listState and orderState choice to the adapter. Work is posted to the
     * UI thread so that it can be called from RadioManager's delegate and the network callback
     * whatever thread they use, and a detached fragment with no activity is skipped. In SEARCH
     * with an empty query the dataset is left as it was, and the swipe spinner is always stopped.
     */
    private void refreshData() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (listState == ListState.ORDER) {
                    if (orderState == OrderState.DEFAULT) {
                        mAdapter.setDataset(radioManager.getRadioStationList());
                    } else {
                        mAdapter.setDataset(radioManager.getOrderedRadioStationList());
                    }
                }else if(listState == ListState.LIKE) {
                    mAdapter.setDataset(radioManager.getOrderedLikedRadioStationList());
                }else if(listState == ListState.SEARCH) {
                    if(!searchEditText.getText().toString().equals("")) {
                        mAdapter.setDataset(radioManager.getOrderedSearchRadioStationList());
                    }
                }
                mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            });

        }
    }

    /**
     * Switches playback to item. It first updates the previous station's podcast status, resets
     * the item to station type 0 with podcast index -1, hides the keyboard and logs the selection.
     * The switch itself is posted with zero delay, so it runs after the current event has
     * finished.
     */
    public void loadRadio(RadioStation item, Boolean mediaButtons) {
        MyLog.addMessage("LOAD RADIOOOO!");
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        if (radioManager.getActualStation() != null) {
            ((MainActivity) playerManager.getActivity()).getPlayerFragment().getPodcastListFragment().setPausePlayPodcastStatus(radioManager.getActualStation().getActPodcastIndex(), 1);
        }
        item.setStationType(0);
        item.setActPodcastIndex(-1);
        dismissKeyboard();
        Bundle params = new Bundle();
        params.putString("station_id", item.getRid());
        params.putString("station_name", item.getR_name());

        firebaseManager.logEvent("radio_Station_selected", params);
        firebaseManager.logPageView(playerManager.getActivity(), item.getR_urlname());
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Switches only when the network is up and the station has at least one server;
                // otherwise it shows a network error toast and leaves the current station as it
                // is.
                if (radioManager.isNetworkAvailable() && item.getServers().size() > 0) {

                     // Stops an active recording before the station changes, but only for users
                     // with restricted-area access.
                     if(MyGoogleBilling.getInstance().allowRestrictedArea() && playerManager.isRecording()) {
                         ((MainActivity) getActivity()).getPlayerFragment().nowPlayingFragment.playPauseRecord(false);
                    }
                    // Clears the previous song details and resets currentIndex to 0 before the new
                    // station is set.
                    playerManager.setSongDetails(null);
                    playerManager.setCurrentIndex(0);


                    radioManager.setActualStation(item);
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).moveBottomBar(true);
                        ((MainActivity) getActivity()).getPlayerFragment().resetToNowPlaying(mediaButtons);
                    }
                    // For starts from media buttons, setCanConnect(false) follows
                    // resetToNowPlaying, which received the same flag.
                    if (mediaButtons) {
                        radioManager.setCanConnect(false);
                    }
                    firebaseManager.logPageView(getActivity(), item.getR_urlname());
                } else {
                    Toast.makeText(getActivity(), networkManager.getLocalized("app-network_error"), Toast.LENGTH_SHORT).show();
                }
            }
        }, 0);
    }

    /**
     * Rebuilds the grid with one column in portrait and two in landscape, reading the activity's
     * current configuration rather than newConfig.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new GridLayoutManager(getActivity(), 1);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Hides the soft keyboard using the search box's window token; used when leaving search and
     * when loading a station.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }
    /**
     * Pull-to-refresh: downloads the stations and notification popups, stores them, and reapplies
     * orderState so that getOrderedRadioStationList matches the new stations before refreshData
     * shows the right list and stops the spinner.
     */
    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true); // Start animation
        networkManager.getRadioStations(new Callback2<List<RadioStation>, List<NotificationPopup>>() {
            @Override
            public void handle(List<RadioStation> radioStations, List<NotificationPopup> notificationPopups) {
                radioManager.setRadioStationList(radioStations);
                radioManager.orderRadioStations(orderState);
                notificationPopupManager.setNotificationPopups(notificationPopups);
                refreshData();
            }               });
    }
}
