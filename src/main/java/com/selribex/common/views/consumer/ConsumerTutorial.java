/*
 * Shows a full-screen, five-page tutorial in a ViewPager with a dot indicator, a skip button and a
 * zoom-out page transition. The page adapter builds one TutorialPageFragment per position and
 * passes it an image resource name as an argument. Page 0 gets no image; while page 0 is selected,
 * the parent's background image is shown instead. The skip button returns control through the
 * MainInterface given to newInstance, which onDetach clears. Layouts, view ids and drawables are
 * looked up by name through AppUtils, and sizes are scaled from AppSettings values.
 */
package com.selribex.common.views.consumer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.itsronald.widget.ViewPagerIndicator;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;

import java.lang.ref.WeakReference;

public class ConsumerTutorial extends Fragment implements FragmentInterface, MyAlert.MyAlertListener {

    /**
     * Set only by newInstance and not stored in the arguments, so a fragment recreated through its
     * default constructor keeps it null; the skip click checks for that.
     */
    private MainInterface mainInterface;
    private ViewPager viewPager;
    private ConsumerTutorialPageAdapter adapter;
    private ImageView backgroundImage;

    public static ConsumerTutorial newInstance(MainInterface mainInterface) {
        ConsumerTutorial fragment = new ConsumerTutorial();
        fragment.mainInterface = mainInterface;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(AppUtils.getIDLayout("fragment_tutorial", getActivity()), container, false);
        Handler handler = new Handler();

        // The view found by the id txtSkip; tapping it leaves the tutorial through onFragmentBack.
        TextView txtNext = view.findViewById(AppUtils.getID("txtSkip", getActivity()));
        AppUtils.setTextProperties(txtNext, AppSettings.fontSemiBold, AppSettings.appScale * 45);
        AppUtils.setLayoutParams(txtNext.getLayoutParams(), -1, -1, AppSettings.statusBarHeight + AppSettings.appScale * 100, -1, -1, AppSettings.appScale * 60);
        txtNext.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(mainInterface != null) {
                    mainInterface.onFragmentBack();
                }
            }
        });

        backgroundImage = view.findViewById(AppUtils.getID("background", getActivity()));
        viewPager = view.findViewById(AppUtils.getID("viewPager", getActivity()));
        View content = view.findViewById(AppUtils.getID("content", getActivity()));
        // For example, screenHeight 1920, navigationHeight 144 and statusBarHeight 72 give a
        // content height of 1920 - 144 + 72 = 1848.
        AppUtils.setLayoutParams(content.getLayoutParams(), AppSettings.screenWidth, AppSettings.screenHeight - AppSettings.navigationHeight + AppSettings.statusBarHeight, -1, -1, -1, -1);

        ViewPagerIndicator dotPagerIndicator = view.findViewById(AppUtils.getID("view_pager_indicator", getActivity()));
        AppUtils.setLayoutParams(dotPagerIndicator.getLayoutParams(), -1, AppSettings.appScale * 100, -1, AppSettings.appScale * 300, -1, -1);
        // Scaled and truncated to int, so an appScale of 0.5 gives a radius of 10.
        dotPagerIndicator.setDotRadius((int) (20 * AppSettings.appScale));

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        adapter = new ConsumerTutorialPageAdapter(getChildFragmentManager(),getActivity());
        viewPager.setAdapter(adapter);
        // Passing true draws pages in reverse order, so the page on the right is drawn first while
        // the transformer scales and fades them.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 has no picture of its own, so the background image stands in for it;
                // every other page hides the background entirely.
                if(position == 0) {
                    backgroundImage.setVisibility(View.VISIBLE);
                    backgroundImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("consumertutorial01", getActivity())));
                } else {
                    backgroundImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener is not called for the page shown at start, so page 0's background is set
        // here directly.
        backgroundImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("consumertutorial01", getActivity())));

        // Registering a click listener makes the root clickable, so taps on empty areas are
        // consumed rather than passed to views beneath this fragment.
        view.setOnClickListener(AppSettings.emptyClick);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means a skip tap after detach no longer reaches the host.
        this.mainInterface = null;
    }

    /**
     * This callback, like the other FragmentInterface and MyAlert callbacks below, does nothing on
     * this screen.
     */
    @Override
    public void onRequestRefresh() {
    }

    @Override
    public void onRequestReload() {
    }

    @Override
    public void onKeyboardShow(int keyboardHeight) {
    }

    @Override
    public void onKeyboardHide() {
    }

    @Override
    public void MyAlertOnButtonClick(int id, int buttonNumber) {
    }

    @Override
    public void onSmileUpdate(String itemId, int smile, int type) {

    }

    @Override
    public void onFollowUpdate(String targetUserId, int followStatus, int followCount) {

    }

    @Override
    public boolean doScrollTop() {
        // Always reports false here.
        return false;
    }

    @Override
    public void onUpdateUserImage(String userId, boolean redownload, boolean defaultImage, String imageUrl) {
    }

    /**
     * Inner class; positions map to image names that the page fragments resolve themselves.
     */
    class ConsumerTutorialPageAdapter extends FragmentStatePagerAdapter {

        Context context;

        ConsumerTutorialPageAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // A new fragment is made per call; FragmentStatePagerAdapter calls this only when it
            // has no saved state for the position.
            Fragment fragment = TutorialPageFragment.newInstance(context);
            Bundle bundle = new Bundle();
            if(position == 0) {
                // Page 0 carries no image; its picture, consumertutorial01, is drawn by the
                // parent's background instead.
                bundle.putString("image", null);
            } else {
                // Position 1 gives "consumertutorial02", and position 4 gives
                // "consumertutorial05".
                bundle.putString("image", "consumertutorial0" + (position + 1) );
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at five pages, positions 0 through 4, which matches the image names
            // consumertutorial02 to consumertutorial05 for positions 1 to 4.
            return 5;
        }
    }

    public static class TutorialPageFragment extends Fragment {

        /**
         * Held weakly so a retained page fragment does not keep the passed context alive.
         */
        private WeakReference<Context> contextRef;

        public static TutorialPageFragment newInstance(Context context) {
            TutorialPageFragment fragment = new TutorialPageFragment();
            fragment.contextRef = new WeakReference<>(context);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The context is weakly held; after it is collected, or after the fragment is
            // recreated without newInstance, the activity stands in for it.
            Context context = (contextRef != null && contextRef.get() != null) ? contextRef.get() : getActivity();
            View view = inflater.inflate(AppUtils.getIDLayout("tutorial_page", context), container, false);
            Bundle bundle = getArguments();
            ImageView pic = view.findViewById(AppUtils.getID("pic", context));
            // A null name, as page 0 has, clears the picture rather than leaving a previous image
            // in place.
            if (bundle.getString("image") != null) {
                pic.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable(bundle.getString("image"), context)));
            } else {
                pic.setImageBitmap(null);
            }
            return view;
        }
    }


    /**
     * Pages within one page width of centre shrink to between 85 and 100 percent and fade to
     * between 50 and 100 percent opacity; pages farther away become fully transparent.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;
        @Override
        public void transformPage(@NonNull View page, float position) {
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();


            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0f);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Worked example: at position 0.5 the scale is max(0.85, 0.5) = 0.85; on a
                // 600x1000 page that gives vertMargin 75 and horzMargin 45.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // The shift pulls the shrunken page back toward the centre. Continuing the
                // example, the position is positive, so translationX is -45 + 75 / 2 = -7.5.
                if (position < 0) {
                    page.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    page.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                page.setScaleX(scaleFactor);
                // Alpha grows linearly with scale: 0.85 maps to 0.5 and 1 maps to 1, so a scale of
                // 0.9 gives 0.5 + 0.05 / 0.15 * 0.5, about 0.67.
                page.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                page.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0f);
            }
        }
    }
}
