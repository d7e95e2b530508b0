/*
 * Shows a swipeable tutorial with one fragment page per entry in links, a row of dot indicators
 * marking the current page, and close and skip buttons that both end the activity. onCreate hands
 * the links array to TutorialPagerAdapter, which gives each page's fragment its string under
 * URL_EXTRA. A page-change listener redraws the dots and reveals the skip button when the selected
 * page equals skipButtonPosition. The dot count and the adapter's page count both come from the
 * same links array, so they stay equal.
 */
package tw.com.peltanor.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tw.com.peltanor.crystal.R;

public class AppTutorialActivity extends FragmentActivity {

    private ImageView closeButton;
    private ImageView skipButton;
    /**
     * Page index at which the skip button is made visible. It is static, so it is shared by every
     * instance. At 0 the button is shown as soon as onCreate runs, and selecting page 0 again
     * shows it again. Nothing here hides it afterwards.
     */
    private static int skipButtonPosition = 0;

    private int pageCount;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private LinearLayout dotsZone;

    public static String URL_EXTRA = "URL";

    /**
     * Clears the container and inflates pageCount fresh dots, filling only the one at index item.
     * For example, with 5 pages and item 2, the third dot is filled and the other four are empty.
     * An item outside 0..pageCount-1 leaves every dot empty.
     */
    private void updateDots(ViewGroup viewGroup, int item) {
        viewGroup.removeAllViews();

        for (int i = 0; i < pageCount; i++) {
            View child = getLayoutInflater().inflate(R.layout.item_dot, viewGroup, false);

            ImageView image = child.findViewById(R.id.dot);
            image.setImageResource((item == i) ? R.drawable.dot_filled : R.drawable.dot_empty);

            viewGroup.addView(child);
        }
    }

    private void onCloseClicked(View view){
        finish();
    }

    private void onSkipClicked(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_tutorial);

        pager = findViewById(R.id.pager);
        // links is set by a field initializer, which runs before onCreate, so its length is
        // already available here.
        pageCount = links.length;
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(),links);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(dotsZone, position);

                if ( skipButtonPosition == position ){
                    skipButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(view ->
                onCloseClicked(view)
        );

        skipButton = findViewById(R.id.skip_btn);
        if ( skipButtonPosition == 0 ){
            skipButton.setVisibility(View.VISIBLE);
        }
        skipButton.setOnClickListener(view ->
                onSkipClicked(view)
        );

        dotsZone = findViewById(R.id.dots_zone);
        updateDots(dotsZone, 0);
    }

    private Integer[] demoImages = new Integer[]{R.drawable.app_demo_1, R.drawable.app_demo_2, R.drawable.app_demo_3,R.drawable.app_demo_4,R.drawable.app_demo_5};

    private String[] links = new String [] {
            "http://shop.example/app/link.php",
            "http://shop.example/app/link.php",
            "http://shop.example/app/link.php",
            "http://shop.example/app/link.php",
            "http://shop.example/app/link.php"
    };

    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        private String[] urls;

       TutorialPagerAdapter(FragmentManager fm, String[] urls ) {
           // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment is moved
           // to the resumed state. Neighbouring pages the ViewPager keeps alive stop at started.
           super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
           this.urls = urls;
       }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment, because the state adapter destroys off-screen pages
            // and asks for them again. The ViewPager passes a position in 0..getCount()-1, so
            // urls[position] stays in range.
            Fragment tutorialPageFrag = TutorialPageFragment.newInstance();

            Bundle args = new Bundle();
            args.putString(AppTutorialActivity.URL_EXTRA, urls[position]);
            tutorialPageFrag.setArguments(args);

            return tutorialPageFrag;
        }
    }
}
