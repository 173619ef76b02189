/*
 * Runs a screen where a merchant names a card, picks an end date and keywords, confirms, and sends
 * the card to the server. Edits to the name, a picked date and a hashtag choice each call
 * updatePostButton, which fades in the post button once a name and an end date exist. Tapping post
 * raises a yes/no alert with id 2, and a yes runs createCard, which fills the card and sends it
 * through WSManager. ServerEvent then shows an OK alert with id 1, whose click reports the card to
 * cardListener and navigates back. The callbacks share endDate (yyyyMMdd text), hashtags and card,
 * and each one is matched to its prompt by alert id or by request code 17.
 */
package com.selribex.common.views.merchant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyAlertDate;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Card;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;
import com.selribex.common.views.HashtagsFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MerchantCardFragment extends Fragment implements FragmentInterface, HashtagsFragment.HashtagsInterface, WSManager.WSServerListener, MyAlert.MyAlertListener, MyAlertDate.MyAlertDateListener {

    private ImageView notificationsButton;
    private Button changeEndButton;
    private Button changeKeywordsButton;
    private EditText nameInput;
    private TextView endDateView;
    private TextView keywordsView;

    private View nameToolView;
    private View endToolView;
    private View keywordsToolView;
    private View postButton;
    private View contentView;

    private MainInterface mainInterface;
    private MerchantCardInterface cardListener;
    /**
     * End date as yyyyMMdd text. It is null until the end tool is first tapped, and is then seeded
     * with today's date before the picker opens, so it stays non-null from then on.
     */
    private String endDate;
    /**
     * Null until onHashtagsSelected confirms a selection. It is passed back to the hashtag screen
     * as the current selection and assigned as-is to card.hashs.
     */
    private ArrayList<BasicData> hashtags;

    /**
     * Card to fill and send. If it is null, createCard builds a new one.
     */
    private Card card;

    /**
     * Listeners and card are stored in plain fields, not in an arguments Bundle. The null checks
     * on mainInterface and cardListener elsewhere cover a fragment built without them.
     */
    public static MerchantCardFragment newInstance(MainInterface i, MerchantCardInterface l, Card c) {
        MerchantCardFragment fragment = new MerchantCardFragment();
        fragment.mainInterface = i;
        fragment.cardListener = l;
        fragment.card = c;
        return fragment;
    }

    public MerchantCardFragment() {
        new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and every view id are resolved by name through AppUtils at run time rather
        // than through generated resource constants.
        View rootView = inflater.inflate(AppUtils.getIDLayout("fragment_merchant_card", getActivity()), container, false);
        FrameLayout topBar = (FrameLayout) rootView.findViewById(AppUtils.getID("topBar", getActivity()));
        LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) topBar.getLayoutParams();
        // The top bar takes its height from AppSettings, and its top margin pushes it below the
        // status bar.
        layoutparams.height = AppSettings.topBarHeight;
        layoutparams.topMargin = AppSettings.statusBarHeight;

        TextView txtTitle = (TextView) rootView.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        // Text sizes are in raw pixels scaled by appScale. For example, 45 with appScale 1.5 gives
        // 67.5 px.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        contentView = rootView.findViewById(AppUtils.getID("content", getActivity()));
        layoutparams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        // The content area fills what remains under the status bar and top bar. For example,
        // contentHeight 1920, statusBarHeight 60 and topBarHeight 150 give 1710.
        layoutparams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        TextView txtPost = (TextView) rootView.findViewById(AppUtils.getID("labelPost", getActivity()));
        txtPost.setTypeface(AppSettings.fontSemiBold);
        txtPost.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);

        ImageView imgTriangle = (ImageView) rootView.findViewById(AppUtils.getID("imgTriangle", getActivity()));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgTriangle.getLayoutParams();
        params.width = (int) (200.0f * AppSettings.appScale);
        params.height = (int) (174.0f * AppSettings.appScale);

        postButton = rootView.findViewById(AppUtils.getID("btPost", getActivity()));
        postButton.setOnClickListener(postClickListener);

        nameInput = (EditText) rootView.findViewById(AppUtils.getID("editName", getActivity()));
        // Every edit to the name re-checks whether the post button can appear.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePostButton();
            }
        });

        endDateView = (TextView) rootView.findViewById(AppUtils.getID("txtEnd", getActivity()));
        keywordsView = (TextView) rootView.findViewById(AppUtils.getID("txtKeywords", getActivity()));

        changeEndButton = (Button) rootView.findViewById(AppUtils.getID("btChangeEnd", getActivity()));
        changeKeywordsButton = (Button) rootView.findViewById(AppUtils.getID("btChangeKeywords", getActivity()));
        changeEndButton.setTypeface(AppSettings.fontSemiBold);
        changeEndButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);
        changeKeywordsButton.setTypeface(AppSettings.fontSemiBold);
        changeKeywordsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);

        endToolView = rootView.findViewById(AppUtils.getID("toolEnd", getActivity()));
        layoutparams = (LinearLayout.LayoutParams) endToolView.getLayoutParams();
        layoutparams.height = (int) (170 * AppSettings.appScale);

        keywordsToolView = rootView.findViewById(AppUtils.getID("toolKeywords", getActivity()));
        layoutparams = (LinearLayout.LayoutParams) keywordsToolView.getLayoutParams();
        layoutparams.height = (int) (170 * AppSettings.appScale);

        nameToolView = rootView.findViewById(AppUtils.getID("toolName", getActivity()));
        layoutparams = (LinearLayout.LayoutParams) nameToolView.getLayoutParams();
        layoutparams.height = (int) (170 * AppSettings.appScale);

        View toolbox = rootView.findViewById(AppUtils.getID("toolbox", getActivity()));
        toolbox.setMinimumHeight(AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight);

        // Opens the hashtag picker with the current selection; the result comes back through
        // onHashtagsSelected because this fragment is passed as the listener.
        keywordsToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goHashTags(hashtags, MerchantCardFragment.this);
                }
            }
        });
        endToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no date yet, today becomes the starting value so the picker opens on it.
                // Calendar.MONTH is zero-based, hence the +1. The zero-padded %04d%02d%02d output
                // matches the yyyyMMdd pattern that createCard and formatDate parse.
                if (endDate == null || endDate.equals("")) {

                    int year, month, day;
                    Calendar today = Calendar.getInstance();
                    year = today.get(Calendar.YEAR);
                    month = today.get(Calendar.MONTH) + 1;
                    day = today.get(Calendar.DAY_OF_MONTH);
                    endDate = String.format("%04d%02d%02d", year, month, day);
                }
                FragmentManager fragmentManager = getFragmentManager();
                // Request code 17 is the value MyAlertDateOnDateSet checks before accepting a
                // date.
                MyAlertsService.showAlertDate(fragmentManager, MerchantCardFragment.this, 17, endDate, null, null);
            }
        });

        params = (FrameLayout.LayoutParams) rootView.findViewById(AppUtils.getID("iconTriangle", getActivity())).getLayoutParams();
        params.width = (int) (86 * AppSettings.appScale);
        params.height = (int) (86 * AppSettings.appScale);

        params = (FrameLayout.LayoutParams) rootView.findViewById(AppUtils.getID("iconEnd", getActivity())).getLayoutParams();
        params.width = (int) (86 * AppSettings.appScale);
        params.height = (int) (86 * AppSettings.appScale);

        params = (FrameLayout.LayoutParams) rootView.findViewById(AppUtils.getID("iconKeywords", getActivity())).getLayoutParams();
        params.width = (int) (86 * AppSettings.appScale);
        params.height = (int) (86 * AppSettings.appScale);

        nameInput.setTypeface(AppSettings.fontSemiBold);
        nameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        endDateView.setTypeface(AppSettings.fontSemiBold);
        endDateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        keywordsView.setTypeface(AppSettings.fontSemiBold);
        keywordsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        ImageView ibtEditBrand = (ImageView) rootView.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        layoutparams = (LinearLayout.LayoutParams) ibtEditBrand.getLayoutParams();
        layoutparams.height = (int) (AppSettings.topBarHeight * 0.5);
        // Width keeps a 369:360 ratio to the height using integer maths. For example, topBarHeight
        // 150 gives height 75 and width 75*369/360 = 76.
        layoutparams.width = layoutparams.height * 369 / 360;
        ibtEditBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goCreateBrand(null);
                }
            }
        });

        ImageView ibtEditTagLine = (ImageView) rootView.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        layoutparams = (LinearLayout.LayoutParams) ibtEditTagLine.getLayoutParams();
        layoutparams.height = (int) (AppSettings.topBarHeight * 0.5);
        // Same sizing with a 544:360 ratio. A height of 75 gives width 40800/360 = 113 after
        // integer division.
        layoutparams.width = layoutparams.height * 544 / 360;
        ibtEditTagLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goCreateTagLine();
                }
            }
        });

        notificationsButton = (ImageView) rootView.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goNotifications();
                }
            }
        });
        layoutparams = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        layoutparams.width = (int) (AppSettings.topBarHeight * 0.5);
        layoutparams.height = (int) (AppSettings.topBarHeight * 0.5);

        // A click listener on the root makes it consume taps on empty areas, so they do not reach
        // views underneath.
        rootView.setOnClickListener(AppSettings.emptyClick);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; every later use of mainInterface checks for null first.
        mainInterface = null;
    }

    @Override
    public void onFollowUpdate(String userId, int follow, int type) {

    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void onRequestReload() {

    }

    @Override
    public void onHashtagsSelected(boolean confirm, ArrayList<BasicData> tags) {
        // On confirm, the tags are stored and their names are shown joined by ", ". For example,
        // tags "a" and "b" show "a, b". Without confirm, the previous selection is kept, but the
        // change button is still shown and the post button is re-checked.
        if (confirm) {
            keywordsToolView.setAlpha(1.0f);
            hashtags = tags;
            // The array is sized from tags, so a confirmed call must pass a non-null list.
            String[] names = new String[tags.size()];
            int counter = 0;
            for (BasicData tag : tags) {
                names[counter++] = tag.name;
            }
            keywordsView.setText(TextUtils.join(", ", names));
        }
        changeKeywordsButton.setVisibility(View.VISIBLE);
        updatePostButton();
    }

    @Override
    public boolean doScrollTop() {
        return false;
    }

    @Override
    public void onSmileUpdate(String itemId, int smile, int type) {

    }

    @Override
    public void onKeyboardHide() {
        LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        layoutparams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentView.requestLayout();
    }

    @Override
    public void onKeyboardShow(int h) {
        LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        // The content shrinks by the keyboard height. For example, contentHeight 1920 with a
        // keyboard of 800 leaves 1120.
        layoutparams.height = AppSettings.contentHeight - h;
        contentView.requestLayout();
    }

    @Override
    public void onUpdateUserImage(String userId, boolean isConsumer, boolean isProfilePic, String url) {

    }

    private View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The answer arrives in MyAlertOnButtonClick with alert id 2; only a yes there leads
            // to createCard.
            MyAlertsService.showAlertYesNo(getFragmentManager(), MerchantCardFragment.this, 2, getResources().getString(AppUtils.getIDString("STR_CARD_CONFIRMATION", getActivity())), AppUtils.getIDColor("BLACK", getActivity()));
        }
    };

    @Override
    public void ServerEvent(WSTask.QueueEntry event) {
        // Responses that arrive after the fragment is removed are ignored, because the handling
        // below needs getResources, getActivity and getFragmentManager.
        if (!isAdded()) return;
        if (event.getResponseCode() == 200) {
            // Only create-card responses are parsed. The body's err.code is 0 on success; any
            // other code goes to SupportHelpers for its message.
            if (event.getMethod() == WSManager.WS_CREATE_CARD) {
                JsonObject responseObject = new JsonParser().parse(event.getResponse()).getAsJsonObject();
                int errorCode = responseObject.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (errorCode == 0) {
                    // Alert id 1 marks the success prompt; its button click notifies cardListener
                    // and leaves the screen.
                    MyAlertsService.showAlertOk(getFragmentManager(), this, 1, getResources().getString(AppUtils.getIDString("STR_NEW_CARD_SUCESS", getActivity())), AppUtils.getIDColor("BLACK", getActivity()));
                } else {
                    SupportHelpers.showErrorMessage(errorCode, getActivity(), getFragmentManager());
                }

            }

        } else {
            // HTTP 408 is reported as no connection and any other non-200 code as a generic
            // network error. These alerts have no listener and id 0, so closing them triggers
            // nothing here.
            if (event.getResponseCode() == 408) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            } else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
        }
        // Reached for every response to an added fragment, success or failure, so the loading
        // indicator started in createCard is taken down.
        if (mainInterface != null) {
            mainInterface.hideLoading();
        }
    }

    private void createCard() {
        // Only an exactly empty name is rejected; text made only of spaces passes.
        if (nameInput.getText().toString().equals("")) {
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", getActivity())), AppUtils.getIDColor("BLACK", getActivity()));
            return;
        }
        if (mainInterface != null) {
            mainInterface.showLoading();
        }
        // The stored yyyyMMdd text is parsed in the device's default time zone, giving midnight of
        // that day.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date endDateTime;
        try {
            endDateTime = format.parse(endDate);
        } catch (ParseException e) {
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", getActivity())), AppUtils.getIDColor("BLACK", getActivity()));
            return;
        }

        // A passed-in card is reused and its name, hashtags and end time are overwritten. dateEnd
        // holds milliseconds since the epoch from Date.getTime.
        if (card == null) {
            card = new Card();
        }
        card.name = nameInput.getText().toString();
        card.hashs = hashtags;
        card.dateEnd = endDateTime.getTime();

        // The result is delivered to this fragment's ServerEvent.
        WSManager.doCreateCard(this, card);
    }

    @Override
    public void MyAlertOnButtonClick(int alertId, int code) {
        // Success prompt: any button reports posted=true with the filled card, then goes back one
        // screen.
        if (alertId == 1) {
            if (cardListener != null) {
                cardListener.onMerchantCard(true, card);
            }
            if (mainInterface != null) {
                mainInterface.onFragmentBack();
            }
        } else if (alertId == 2) {
            // Confirmation prompt: only the yes button starts creation; any other button does
            // nothing.
            if (code == MyAlert.BUTTON_YES) {
                createCard();
            }
        }
    }

    @Override
    public void MyAlertDateOnDateSet(int requestCode, String date, Calendar calendar) {
        // Only answers to the picker opened with code 17 are taken. The date string is stored as
        // given and must be yyyyMMdd, since formatDate and createCard parse it with that pattern.
        if (requestCode == 17) {
            endDate = date;

            endDateView.setText(formatDate(endDate));
            keywordsToolView.setAlpha(1.0f);

            updatePostButton();
        }
    }

    private void updatePostButton() {
        // The button needs a non-empty name and a non-null endDate; keywords are not required.
        // Each qualifying call replays the 200 ms fade from alpha 0 to 1. No code here hides the
        // button again, so it stays shown if the name is later cleared.
        if (!nameInput.getText().toString().equals("") && endDate != null) {
            AppUtils.playAnimatorFloat(postButton, "alpha", 0.0f, 1.0f, 200L, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The view is made visible when the fade starts, so it becomes visible at
                    // alpha 0 rather than appearing at full opacity.
                    postButton.setVisibility(View.VISIBLE);
                    super.onAnimationStart(animation);
                }
            });
        }
    }

    /**
     * Converts yyyyMMdd text into the display form from AppUtils.formatDate, or an empty string if
     * parsing fails.
     */
    private String formatDate(String dateString) {
        String dateText;
        SimpleDateFormat source = new SimpleDateFormat("yyyyMMdd");
        try {
            Date endDate = source.parse(dateString);
            dateText = AppUtils.formatDate(endDate, getActivity());
        } catch (ParseException e) {
            e.printStackTrace();
            dateText = "";
        }
        return dateText;
    }

    /**
     * Callback to the screen that opened this one. onMerchantCard is called only after a
     * successful create, with posted=true and the filled card.
     */
    public interface MerchantCardInterface {
        void onMerchantCard(boolean posted, Card card);
    }
}
