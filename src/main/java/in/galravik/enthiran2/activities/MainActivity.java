package in.galravik.enthiran2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.adapters.ViewPagerAdapter;
import in.galravik.enthiran2.controller.AppManager;
import in.galravik.enthiran2.fragments.AboutUsFragment;
import in.galravik.enthiran2.fragments.AddFanPostFragment;
import in.galravik.enthiran2.fragments.FanPostsFragment;
import in.galravik.enthiran2.fragments.GalleryFragment;
import in.galravik.enthiran2.fragments.ListInfoFragment;
import in.galravik.enthiran2.fragments.NewsFeedsFragment;
import in.galravik.enthiran2.fragments.VideoListFragment;
import in.galravik.enthiran2.utility.Utility;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private FloatingActionsMenu mFloatingActionsMenu;

    static {
        // Lets AppCompat inflate vector drawables from resources on older platform versions; as a
        // static block it runs once, when the class is loaded, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content transitions have to be requested before the window has content, which is why
        // this comes before super.onCreate.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = Utility.getSharedPreferences(getApplicationContext());

        if (sharedPreferences.getInt("sync_status", 0) == 1 && sharedPreferences.getInt("copyright_accepted", 0) == 1) {

            setContentView(R.layout.activity_main);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle("");
                setSupportActionBar(toolbar);
            }

            ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            if (viewPager != null) {
                setupViewPager(viewPager);
                // The tab_type extra is a page index into the order built in setupViewPager, and
                // 0, the overview, is used when it is absent. Because an offline start drops five
                // pages, the same index can open a different page: index 3 is news when online but
                // about us when offline.
                int tab = getIntent().getIntExtra("tab_type", 0);
                viewPager.setCurrentItem(tab);
            }

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
            }

            ImageView coverImageView = (ImageView) findViewById(R.id.cover_image);
            // This fixed gallery URL is used when no cover image path has been saved.
            String coverImagePath = sharedPreferences.getString("cover_image", "http://www.film-portal.example/2o/images/gallery_images/17-11-2016-1479403393.jpeg");
            Utility.loadImage(coverImageView, coverImagePath, false);

            setupFloatingButtons();

            Utility.startGCMRegistration(getApplicationContext());
        } else {
            startActivity(new Intent(this, SplashActivity.class));
            // finish keeps this activity from staying on the back stack behind the splash screen.
            finish();
        }
    }

    /**
     * Looks up the menu and its three buttons, routes their clicks to onClick and gives each a
     * vector icon; a button missing from the layout is skipped.
     */
    private void setupFloatingButtons() {
        mFloatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.fab_menu);
        FloatingActionButton addFanPostFAB = (FloatingActionButton) findViewById(R.id.fab_add_fan_post);
        FloatingActionButton rateUsFAB = (FloatingActionButton) findViewById(R.id.fab_rate_us);
        FloatingActionButton shareAppFAB = (FloatingActionButton) findViewById(R.id.fab_share_app);

        if (addFanPostFAB != null) {
            addFanPostFAB.setOnClickListener(this);

            setFABIcon(R.drawable.ic_people, addFanPostFAB);
        }

        if (rateUsFAB != null) {
            rateUsFAB.setOnClickListener(this);

            setFABIcon(R.drawable.ic_star, rateUsFAB);
        }

        if (shareAppFAB != null) {
            shareAppFAB.setOnClickListener(this);

            setFABIcon(R.drawable.ic_share, shareAppFAB);
        }
    }

    /**
     * VectorDrawableCompat.create returns null when the resource cannot be loaded, and in that
     * case the button keeps its current icon.
     */
    private void setFABIcon(int resId, @NonNull FloatingActionButton fab) {
        Drawable drawable = VectorDrawableCompat.create(getResources(), resId, null);
        if (drawable != null) {
            fab.setIconDrawable(drawable);
        }
    }

    /**
     * The page order here defines the tab indexes used by the tab_type extra: overview, crew and
     * cast, then, only when online, news, gallery, videos, songs and fan posts, and finally about
     * us. That gives nine pages online and four offline.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The overview page reads the local file whose name comes from the same overview.json URL
        // that SplashActivity downloads and saves during sync.
        adapter.addFragment(Utility.getInfoFragment(Utility.getFileNameFromPath("http://www.film-portal.example/2o/data/overview.json")), getString(R.string.overview));
        // These numeric codes reach the fragments through their "list_type" or "tab_type"
        // arguments; the page titles label them crew, cast, videos and songs.
        adapter.addFragment(getListInfoFragment(101), getString(R.string.crew));
        adapter.addFragment(getListInfoFragment(100), getString(R.string.cast));

        if (Utility.isOnline(this)) {
            adapter.addFragment(new NewsFeedsFragment(), getString(R.string.news));
            adapter.addFragment(new GalleryFragment(), getString(R.string.gallery));
            adapter.addFragment(getVideoListFragment(300), getString(R.string.videos));
            adapter.addFragment(getVideoListFragment(400), getString(R.string.songs));
            adapter.addFragment(new FanPostsFragment(), getString(R.string.fan_posts));
        } else {
            // Whether the network pages are added is decided once, at creation; if the device
            // comes online later, they appear only after the activity is recreated.
            showSnackBar(getString(R.string.app_offline));
        }

        adapter.addFragment(new AboutUsFragment(), getString(R.string.about_us));

        viewPager.setAdapter(adapter);
    }

    public void showSnackBar(String msg) {
        Utility.showSnackBar(findViewById(R.id.layout_container), msg);
    }

    /**
     * Builds a ListInfoFragment whose only argument is the given type, stored under "list_type".
     */
    private Fragment getListInfoFragment(int type) {
        Fragment listInfoFragment = new ListInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("list_type", type);
        listInfoFragment.setArguments(bundle);

        return listInfoFragment;
    }

    /**
     * Builds a VideoListFragment whose only argument is the given type, stored under "tab_type".
     */
    private VideoListFragment getVideoListFragment(int tabType) {
        VideoListFragment videoListFragment = new VideoListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab_type", tabType);
        videoListFragment.setArguments(bundle);

        return videoListFragment;
    }

    @Override
    protected void onPause() {
        // Collapsing the menu on pause means it is closed when the user returns.
        if (mFloatingActionsMenu != null && mFloatingActionsMenu.isExpanded()) {
            mFloatingActionsMenu.collapse();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the database held by the shared AppManager instance, the same instance
        // SplashActivity writes cast and crew rows through.
        AppManager.getInstance().closeDb();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open floating menu; only a later press goes on to leave or
        // to the rating prompt.
        if (mFloatingActionsMenu != null && mFloatingActionsMenu.isExpanded()) {
            mFloatingActionsMenu.collapse();
        } else {
            SharedPreferences preferences = Utility.getSharedPreferences(this);

            // A null preferences object or any non-zero rating status gives normal back handling.
            // The status stays 0 until the user picks rate now, so until then every exit by back
            // is met with the prompt.
            if (preferences == null || preferences.getInt("user_rating_status", 0) != 0) {
                super.onBackPressed();
            } else {
                askAppRating(preferences);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.fab_add_fan_post:
                    if (Utility.isOnline(this)) {
                        // Showing the dialog fragment can throw, for example once the activity
                        // state has been saved; the error is logged and shown in a snackbar
                        // instead of crashing.
                        try {
                            final AddFanPostFragment addFanPostFragment = new AddFanPostFragment();
                            addFanPostFragment.show(getSupportFragmentManager(), null);
                        } catch (Exception e) {
                            Log.e("enthiran_2.o", "Failed to show AddFanPostFragment. " + e.getMessage());
                            showSnackBar(getString(R.string.something_wrong));
                        }
                    } else {
                        showSnackBar(getString(R.string.no_internet));
                    }
                    break;

                case R.id.fab_rate_us:
                    Utility.rateUs(getApplicationContext());
                    break;

                case R.id.fab_share_app:
                    Utility.shareApp(getApplicationContext());
                    break;

                default:
            }

            if (mFloatingActionsMenu != null) {
                mFloatingActionsMenu.collapse();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 8000:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utility.showToast(this, getString(R.string.permission_granted));
                } else {
                    Utility.showToast(this, getString(R.string.permission_description, getString(R.string.app_name)));
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The dialog cannot be closed with back or by tapping outside, so the user must choose. Rate
     * now opens rating and stores 1, so later back presses exit normally; skip closes the activity
     * without storing anything, so the prompt comes back on the next exit.
     */
    private void askAppRating(@NonNull final SharedPreferences preferences) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.rate_us_summary)
                .setTitle(R.string.rate_us)
                .setCancelable(false)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utility.rateUs(MainActivity.this);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("user_rating_status", 1);
                        editor.apply();

                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }
}
