/*
 * Runs the app's main screen: a swipeable pager of ten pages, mostly WebFragments loading clinic
 * web pages, with a tab indicator, three title labels and an overlay container for pages opened
 * outside the pager. onCreate sets appHelper and the photo picker before initViews builds the
 * pages, because every page URL passes through appendAppToken, which reads the stored push_id.
 * Page changes flow through onPageSelected, which updates titles, refreshes the shown page and
 * runs action pages such as share or tutorial before moving back. Camera, gallery and crop results
 * return through onActivityResult to PhotoPicker and then uploadCallback, which asks for
 * confirmation, posts the file at imagePath to uploadUrl and then reloads pageUrl, so those
 * setters must be called first.
 */
package tw.com.peltanor.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tw.com.peltanor.app.pager.IconPagerAdapter;
import tw.com.peltanor.app.util.AppSetup;
import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.DialogHolder;
import tw.com.peltanor.app.util.ImageDecoder;
import tw.com.peltanor.app.util.Logger;
import tw.com.peltanor.app.util.MyViewPager;
import tw.com.peltanor.app.util.NetworkConnectListener;
import tw.com.peltanor.app.util.PhotoPicker;
import tw.com.peltanor.app.util.PrefStore;
import tw.com.peltanor.app.util.ServerCheck;
import tw.com.peltanor.crystal.R;

public class MainActivity
		extends FragmentActivity implements ViewPager.OnPageChangeListener, TabPageIndicator.b {

	/**
	 * Created in onCreate; its results are routed back through uploadCallback in onActivityResult.
	 */
	public PhotoPicker helper;
	/**
	 * Overlay that switchFragment fills and shows; every page selection hides it again.
	 */
	public RelativeLayout container;
	/**
	 * Request codes matched in onActivityResult; a result is handled only if the started activity
	 * used one of these values.
	 */
	public static int requestTakePhoto = 1;
	public static int requestPickImage = 2;
	public static int requestAttachFile = 3;
	public static int requestQrCode = 4;
	public static int defaultDelay = 500;
	public static int retryDelay = 500;
	/**
	 * Intent extra key under which QRCodeActivity returns the scanned URL.
	 */
	public static String qrCodeUrlKey = "QR_CODE_URL";
	/**
	 * Static so retryNetworkCheck can show the same dialog again after showNetworkError has built
	 * it.
	 */
	static AlertDialog.Builder networkErrorBuilder;
	// 只有本App的主機經https才會收到appToken
	private static final List<String> tokenHosts = Arrays.asList("app.clinic-host.example", "portal.example");

	/**
	 * Last selected page that was not an EmptyFragment; action pages jump back here.
	 */
	private int currentPosition;
	private String pageUrl;
	private String imagePath;
	private String uploadUrl;
	/**
	 * Each selected position in order, repeats included; entries are only ever added.
	 */
	private ArrayList<Integer> visitedPages;
	private ApplicationHelper appHelper;
	private Intent launchIntent;
	/**
	 * Created during construction, so it posts to the thread that built the activity; used for the
	 * delayed page refresh and handed to ImageDecoder.
	 */
	private Handler handler = new Handler();
	private IconPagerAdapter pagerAdapter;
	private MyViewPager viewPager;
	private TabPageIndicator tabIndicator;
	private TextView titleView1;
	private TextView titleView2;
	private TextView titleView3;
	private FragmentTransaction fragmentTransaction;
	private FragmentManager fragmentManager;

	/**
	 * Ten icons, the same count as the pages createPageFragments returns, both passed to
	 * IconPagerAdapter.
	 */
	private static final int [] tabIcons = {
	        R.drawable.btn_homepage_selected,
            R.drawable.btn_time_selected,
            R.drawable.btn_online_register_selected,
            R.drawable.btn_inquiry_selected,
            R.drawable.btn_intro_clinic_selected,
            R.drawable.btn_service_selected,
            R.drawable.btn_event_selected,
            R.drawable.btn_contact_us_selected,
            R.drawable.btn_share_selected,
            R.drawable.btn_pel_selected};

	/**
	 * Throws with the error_config message naming key when value is null; the calls in initViews
	 * pass non-null literals, so they do not throw.
	 */
	private void requireConfig(Object value, String key) {
		if (value == null) {
			throw new NullPointerException(
					getString(R.string.error_config, key));
		}
	}

	/**
	 * Blanks the stored badge count and removes the launcher badge number.
	 */
	private void clearBadgeCount() {
		PrefStore store = new PrefStore(this);
		store.putValue(store.badgeCountKey, "");
		ShortcutBadger.removeCount(this);
	}

	/**
	 * The dialog cannot be dismissed by tapping outside; OK ends the process with System.exit(0),
	 * cancel only closes it.
	 */
	private void showExitDialog() {
		// App離開確認對話窗
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.exit_msg1) +
				getString(R.string.app_name));
		builder.setMessage(getString(R.string.exit_msg2));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.ok_text), (dialog, which) -> {
						System.exit(0);
					});
		builder.setNegativeButton(getString(R.string.cancel_text), (dialog, which) -> {});
		builder.show();
	}

	/**
	 * Must run after appHelper is set, since createPageFragments builds every URL through
	 * appendAppToken.
	 */
	private void initViews() {
		// View初始化設定
		setContentView(R.layout.activity_main);
		requireConfig("http://push-server.clinic-host.example/push", "SERVER_URL");
		requireConfig("YOUR_SENDER_ID", "SENDER_ID");
		fragmentManager = getSupportFragmentManager();
		viewPager = findViewById(R.id.viewpager);
		titleView1 = findViewById(R.id.titleTextView1);
		titleView2 = findViewById(R.id.titleTextView2);
		titleView3 = findViewById(R.id.titleTextView3);
		container = findViewById(R.id.continer);
		// Keeps one page on each side of the current page alive.
		viewPager.setOffscreenPageLimit(1);
		pagerAdapter = new IconPagerAdapter(fragmentManager,
				createPageFragments(),
                tabIcons
				);
		viewPager.setAdapter(pagerAdapter);
		tabIndicator = findViewById(R.id.indicator);
		tabIndicator.setViewPager(viewPager);
		// Page changes and tab reselections both call back into this activity, through
		// onPageSelected and g.
		tabIndicator.setOnPageChangeListener(this);
		tabIndicator.setOnTabReselectedListener(this);
		tabIndicator.setCurrentItem(0);
		viewPager.setIsSwipable(true);

		// 延遲處理啟動Intent所帶的連結
		launchIntent = getIntent();
		// The launch link is handled 1500 ms later through handleLinkIntent; if the current page's
		// WebView is not ready by then, the link is dropped.
		new Handler().postDelayed(() -> {
			handleLaunchIntent();
                }, 1500);

		// clearBadgeCount, called by onCreate right after initViews, removes this count of 1
		// again.
		ShortcutBadger.applyCount(this, 1);
	}

	/**
	 * Every URL goes through createWebViewBundle, so appToken is added here only if push_id is
	 * already stored.
	 */
	private List<Fragment> createPageFragments() {
		// 設定頁面Fragment List
		List<Fragment> fragments = new ArrayList<Fragment>();

		Fragment index = new WebFragment();
		String indexUrl = "https://app.clinic-host.example/app/index.php";
		index.setArguments(createWebViewBundle(indexUrl, true));

		Fragment documentary = new WebFragment();
		String documentaryUrl = "https://app.clinic-host.example/app/new.php";
		documentary.setArguments(createWebViewBundle(documentaryUrl, true));

		Fragment appointments = new WebFragment();
		String appointmentsUrl = "https://app.clinic-host.example/app/ing.php";
		appointments.setArguments(createWebViewBundle(appointmentsUrl, true));

		Fragment reference = new WebFragment();
		String referenceUrl = "https://app.clinic-host.example/app/category.php";
		reference.setArguments(createWebViewBundle(referenceUrl, true));

		Fragment notice = new WebFragment();
		String noticeUrl = "https://app.clinic-host.example/app/social.php";
		notice.setArguments(createWebViewBundle(noticeUrl, true));

		Fragment about = new WebFragment();
		String aboutUrl = "https://app.clinic-host.example/app/about.php";
		about.setArguments(createWebViewBundle(aboutUrl, true));

		Fragment info = new WebFragment();
		String infoUrl = "https://app.clinic-host.example/app/member.php";
		info.setArguments(createWebViewBundle(infoUrl, true));

		Fragment mine = new WebFragment();
		String mineUrl = "https://app.clinic-host.example/app/member.php";
		mine.setArguments(createWebViewBundle(mineUrl, true));

		Fragment push = new WebFragment();
		String pushUrl = "https://app.clinic-host.example/app/pushLog.php";
		push.setArguments(createWebViewBundle(pushUrl, true));

		Fragment edu = new WebFragment();
		String eduUrl = "https://app.clinic-host.example/app/patient_edu.php";
		edu.setArguments(createWebViewBundle(eduUrl, true));

		Fragment ig = new WebFragment();
		String igUrl = "https://m.facebook.com/";
		ig.setArguments(createWebViewBundle(igUrl, true));

		Fragment service = new WebFragment();
		String serviceUrl = "https://app.clinic-host.example/app/phone.php";
		service.setArguments(createWebViewBundle(serviceUrl, true));

		Fragment desc = new WebFragment();
		String descUrl = "https://app.clinic-host.example/app/service-h.php";
		desc.setArguments(createWebViewBundle(descUrl, true));

		Fragment friend = new WebFragment();
		String friendUrl = "https://app.clinic-host.example/app/line.php";
		friend.setArguments(createWebViewBundle(friendUrl, true));

		Fragment more = new WebFragment();
		String moreUrl = "https://app.clinic-host.example/app/activity.php";
		more.setArguments(createWebViewBundle(moreUrl, true));

		Fragment locator = new WebFragment();
		String locatorUrl = "https://app.clinic-host.example/app/on_link.php";
		locator.setArguments(createWebViewBundle(locatorUrl, true));

		Fragment connect = new WebFragment();
		String connectUrl = "https://app.clinic-host.example/app/inquiry.php";
		connect.setArguments(createWebViewBundle(connectUrl, true));

		Fragment moreInfo = MoreFragment.newInstance();
		Fragment about2 = InfoFragment.newInstance();
		Fragment callback = LineFragment.newInstance();
		Fragment share = AppointmentsFragment.newInstance();

		Fragment shareFb = EmptyFragment.newInstance();
		shareFb.setArguments(createIndexBundle(100));

		Fragment shareTutorial = EmptyFragment.newInstance();
		shareTutorial.setArguments(createIndexBundle(200));

		Fragment shareTel = EmptyFragment.newInstance();
		shareTel.setArguments(createIndexBundle(400));

		Fragment qrcode = QrCodeFragment.newInstance();

		//Fragments加入ViewPager
		fragments.add(index);
		fragments.add(appointments);
		fragments.add(locator);
		fragments.add(connect);
		fragments.add(about);
		fragments.add(edu);
		fragments.add(notice);
		fragments.add(friend);
		fragments.add(shareFb);
		fragments.add(mine);
		return fragments;
	}

	private void handleLaunchIntent() {
		handleLinkIntent(launchIntent);
	}

	/**
	 * Loads the "link" extra into the pager's current page only when isWebLink accepts it, the
	 * page is a WebFragment and its WebView is ready; otherwise the intent has no effect.
	 */
	private void handleLinkIntent(Intent intent) {
		// 處理Push透過WebFragment開啟連結
		Bundle extras = intent.getExtras();
		if (extras != null && isWebLink(extras.getString("link"))) {
			PagerAdapter adapter = viewPager.getAdapter();
			Fragment active = (Fragment) adapter.instantiateItem(viewPager,
					viewPager.getCurrentItem());
			if (active instanceof WebFragment) {
				WebFragment webFragment = (WebFragment) active;
				if (webFragment.isWebViewReady()) {
					webFragment.loadUrl(extras.getString("link"));
				}
			}
		}
	}

	private static boolean isWebLink(String link) {
		if (link == null) {
			return false;
		}
		Uri uri = Uri.parse(link);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& uri.getHost() != null && !uri.getHost().isEmpty();
	}

	/**
	 * Codes read by handleFragmentAction; 400 additionally opens an external browser page.
	 */
	public Bundle createIndexBundle(int argValue) {
		// 新建Index Bundle,可透過傳入EMPTY_BUNDLE_KEY的值(100=分享,200=教學)
		Bundle bundle = new Bundle();
		bundle.putInt("EMPTY_BUNDLE_KEY", argValue);
		return bundle;
	}

	/**
	 * The token is appended once, when the bundle is built, using the push_id stored at that
	 * moment.
	 */
	public Bundle createWebViewBundle(String url, boolean refreshSession) {
		// 新建Web Bundle,可透過傳入REFRESH_SESSION的值重新整理頁面(true=重整)
		Bundle bundle = new Bundle();
		bundle.putString("WEBVIEW_URL", appendAppToken(url));
		bundle.putBoolean("REFRESH_SESSION", refreshSession);
		return bundle;
	}

	/**
	 * An EmptyFragment page acts as a button: its code starts sharing (100), the tutorial (200) or
	 * a browser view (400), and any other code does nothing. After that the pager returns to
	 * currentPosition. Any other page becomes the new currentPosition. For example, selecting page
	 * 8 from page 3 opens the share chooser and then goes back to page 3.
	 */
	private void handleFragmentAction(Fragment activeFragment, int position) {
		if (activeFragment instanceof EmptyFragment) {
			int actionCode = ((EmptyFragment) activeFragment).getArgValue();
			Intent actionIntent;
			switch (actionCode) {
				case 100:
					// 開啟分享
					actionIntent = new Intent();
					actionIntent.setAction(Intent.ACTION_SEND);
					actionIntent.putExtra(
							Intent.EXTRA_TEXT, getString(R.string.app_name) + "App" +
									getString(R.string.good_msg) +
									getString(R.string.share_link));
					actionIntent.setType("text/plain");
					actionIntent = Intent.createChooser(
							actionIntent, getString(R.string.share_btn));
					startActivity(actionIntent);
					break;
				case 200:
					// 開啟教學
					actionIntent = new Intent();
					actionIntent.setClass(this, AppTutorialActivity.class);
					actionIntent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(actionIntent);
					break;
				case 400:
					// 開啟網頁
					actionIntent = new Intent(Intent.ACTION_VIEW);
					actionIntent.setData(Uri.parse("http://www.google.com"));
					startActivity(actionIntent);
					break;
				default:
					break;
			}
			// Moves the pager back to the page shown before the action page was selected.
			viewPager.setCurrentItem(currentPosition);
		}
		else {
			currentPosition = position;
		}
	}

	/**
	 * Needs imagePath, uploadUrl and pageUrl set beforehand; sends the file as multipart part
	 * "image", named img_ plus a yyyyMMdd_HHmmss stamp and .jpg.
	 */
	private void uploadImage() {
		// 上傳期間顯示進度對話窗
		final ProgressDialog uploadDialog = new ProgressDialog(this);
		uploadDialog.setCancelable(true);
		uploadDialog.setMessage(getString(R.string.upload_processing));
		uploadDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
				getString(R.string.cancel_btn), (dialog, which) -> {
			uploadDialog.dismiss();
		});
		uploadDialog.show();

		// 用Multipart FormData執行照片上傳
		MediaType mediaType = MediaType.parse("image/jpeg");
		final OkHttpClient client = new OkHttpClient();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		MultipartBody.Builder formBuilder = new MultipartBody.Builder();
		formBuilder.setType(MultipartBody.FORM);
		formBuilder.addFormDataPart("image", "img_" + timeStamp + ".jpg", RequestBody.create(mediaType, new File(imagePath)));

		// A query on uploadUrl is also copied into form fields: "up.php?a=1&b" adds a="1" and
		// b="", and the request still goes to the full URL. The split with limit 2 keeps any later
		// "=" inside the value.
		String url = uploadUrl;
		String[] urlSegments = url.split("\\?");
		if (!url.contains("?")) {
			url = urlSegments[0];
		}
		else {
			if (urlSegments.length > 1) {
				for (String pair : urlSegments[1].split("&")) {
					String[] entry = pair.split("=", 2);
					formBuilder.addFormDataPart(entry[0], entry.length > 1 ? entry[1] : "");
				}
			}
		}
		MultipartBody body = formBuilder.build();
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		builder.post(body);
		Request request = builder.build();
		Call call = client.newCall(request);
		// 關閉對話窗(取消鍵或返回鍵)時一併取消上傳
		uploadDialog.setOnDismissListener(dialog -> call.cancel());
		// OkHttp runs these callbacks off the main thread; the page refresh is posted to handler.
		call.enqueue(new Callback() {

			// 當上傳完成時,執行頁面更新
			private void refreshActivePage() {
				// Reloads pageUrl, with the token from appendAppToken, only if the current page is
				// a WebFragment whose WebView is ready.
				PagerAdapter adapter = viewPager.getAdapter();
				Fragment active = (Fragment) adapter.instantiateItem(viewPager,
						viewPager.getCurrentItem());
				if (active instanceof WebFragment) {
					WebFragment webFragment = (WebFragment) active;
					if (webFragment.isWebViewReady()) {
						webFragment.loadUrl(appendAppToken(pageUrl));
					}
				}
			}

			@Override
			public void onResponse(Call call, Response response) {
				uploadDialog.dismiss();
				Logger.debug("statusCode ", response.code());
				// Closing releases the response body, which is not read.
				response.close();
				// 上傳完成500毫秒後執行
				handler.postDelayed(() -> {
				        refreshActivePage();
                }, 500L);
			}
			@Override
			public void onFailure(Call call, IOException e) {
				uploadDialog.dismiss();
				Logger.debug(" IOException e ", e);
			}
		});
	}

	/**
	 * Shows the stored network dialog again while AppSetup still reports no network; once a
	 * connection is reported, the dialog stays closed.
	 */
	private void retryNetworkCheck(DialogInterface dialog, int which) {
		if (!new AppSetup().isNetworkAvailable(this)) {
			networkErrorBuilder.show();
		}
	}

	public PhotoPicker getHelper() {
		return helper;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	/**
	 * Receives decoded images from PhotoPicker and asks the user before uploading; the Bitmap and
	 * the upload target go unused, because the upload reads the file at imagePath.
	 */
	private ImageDecoder.DecodeListener uploadCallback = new ImageDecoder.DecodeListener() {

		// Without an uploadUrl, confirming only logs and sends no request.
		private void onUploadConfirmed(DialogInterface dialog, int id) {
			if (uploadUrl != null) {
				uploadImage();
			}
			else {
				Logger.debug("NULL UPLOAD URL: ", "");
			}
		}

		@Override
		public void onDecoded(Bitmap bitmap, Object uploadTarget) {
			try {
				// Upload image to selected url if nonNull
				AlertDialog.Builder uploadDialog = new AlertDialog.Builder(MainActivity.this);
				uploadDialog.setTitle(getString(R.string.upload_confirm));
				uploadDialog.setPositiveButton(getString(R.string.ok_text),
						(dialog, id) -> {
							onUploadConfirmed(dialog, id);
                        });
				uploadDialog.setNegativeButton(getString(R.string.cancel_text), (dialog, id) -> {
					});
				uploadDialog.show();
			}
			catch (Exception e) {
				Logger.debug("Error On Camera", e);
			}
		}

		@Override
		public Handler getHandler() {
			return handler;
		}
	};

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// Any page selection hides the overlay opened by switchFragment.
		container.setVisibility(View.GONE);
		String title1 = "";
		String title2 = "";
		String title3 = "";

		switch (position) {
			case 0:
				title2 = getString(R.string.title_1);
				title3 = getString(R.string.title_2);
				break;
			case 1:
				title1 = getString(R.string.title_1);
				title2 = getString(R.string.title_2);
				title3 = getString(R.string.title_3);
				break;
			case 2:
				title1 = getString(R.string.title_2);
				title2 = getString(R.string.title_3);
				title3 = getString(R.string.title_4);
				break;
			case 3:
				title1 = getString(R.string.title_3);
				title2 = getString(R.string.title_4);
				title3 = getString(R.string.title_5);
				break;
			case 4:
				title1 = getString(R.string.title_4);
				title2 = getString(R.string.title_5);
				title3 = getString(R.string.title_6);
				break;
			case 5:
				title1 = getString(R.string.title_5);
				title2 = getString(R.string.title_6);
				title3 = getString(R.string.title_7);
				break;
			case 6:
				title1 = getString(R.string.title_6);
				title2 = getString(R.string.title_7);
				title3 = getString(R.string.title_8);
				break;
			case 7:
				title1 = getString(R.string.title_7);
				title2 = getString(R.string.title_8);
				title3 = getString(R.string.title_9);
				break;
			case 8:
				title1 = getString(R.string.title_8);
				title2 = getString(R.string.title_9);
				title3 = getString(R.string.title_10);
				break;
			case 9:
				title1 = getString(R.string.title_9);
				title2 = getString(R.string.title_10);
				title3 = getString(R.string.title_11);
				break;
			case 10:
				title1 = getString(R.string.title_10);
				title2 = getString(R.string.title_11);
				title3 = getString(R.string.title_12);
				break;
			case 11:
				title1 = getString(R.string.title_11);
				title2 = getString(R.string.title_12);
				title3 = getString(R.string.title_13);
				break;
			case 12:
				title1 = getString(R.string.title_12);
				title2 = getString(R.string.title_13);
				title3 = getString(R.string.title_14);
				break;
			case 13:
				title1 = getString(R.string.title_13);
				title2 = getString(R.string.title_14);
				title3 = "";
				break;

		}

		titleView1.setText(title1);
		titleView2.setText(title2);
		titleView3.setText(title3);

		visitedPages.add(position);
		PagerAdapter adapter = viewPager.getAdapter();
		Fragment activeFragment = (Fragment) adapter.instantiateItem(viewPager, position);

		// WebFragment pages get onPageShown with their REFRESH_SESSION flag, which
		// createPageFragments sets to true for every pager page.
		if (activeFragment instanceof WebFragment) {
			Bundle args = activeFragment.getArguments();
			((WebFragment) activeFragment).onPageShown(args.getBoolean("REFRESH_SESSION"));
		}

		if (activeFragment instanceof IdnoFragment) {
			((IdnoFragment) activeFragment).reloadHome();
		}

		// Runs last because, for an action page, it moves the pager back to another page.
		handleFragmentAction(activeFragment, position);
	}

	@Override
	public void g(int position) {
		PagerAdapter adapter = viewPager.getAdapter();

		Fragment activeFragment = (Fragment) adapter.instantiateItem(viewPager, position);

		if (activeFragment instanceof WebFragment) {
			((WebFragment) activeFragment).onReselected();
		}

		if (activeFragment instanceof IdnoFragment) {
			((IdnoFragment) activeFragment).reloadHomePage();
		}
	}

	/**
	 * The dialog cannot be dismissed by tapping outside; "確定已連線" checks the network again and
	 * reopens the dialog while still offline, and "離開" ends the process.
	 */
	public void showNetworkError() {
		networkErrorBuilder = new AlertDialog.Builder(this);
		networkErrorBuilder.setTitle(R.string.warning);
		networkErrorBuilder.setMessage(R.string.err_network);
		networkErrorBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		networkErrorBuilder.setCancelable(false);
		networkErrorBuilder.setPositiveButton("確定已連線",
				(dialog, which) -> {
					retryNetworkCheck(dialog, which);
                });
		networkErrorBuilder.setNegativeButton("離開",
				(dialog, which) -> {
						dialog.dismiss();
						System.exit(0);
                });
		networkErrorBuilder.show();
	}

	/**
	 * Bound with BIND_AUTO_CREATE in onCreate and unbound in onDestroy; both callbacks are empty,
	 * so the binding only keeps NetworkConnectListener created while it lasts.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
		}
	};

	public void setImagePath(String filePath) {
		imagePath = filePath;
	}

	public void setPageUrl(String url) {
		pageUrl = url;

		if (!url.startsWith("http")) {
			pageUrl = "https://" + pageUrl;
		}
	}

	/**
	 * Same prefixing rule as setPageUrl; uploadImage reads the result.
	 */
	public void setUploadUrl(String url) {
		uploadUrl = url;

		if (!url.startsWith("http")) {
			uploadUrl = "https://" + uploadUrl;
		}
	}

	/**
	 * Shows the overlay and places a new fragment in it on the back stack. A non-null url becomes
	 * a WebFragment with appToken; otherwise fragmentClass is built through its no-argument
	 * constructor. Errors are logged, not thrown.
	 */
	public void switchFragment(Class<?> fragmentClass, String url) {
		container.setVisibility(View.VISIBLE);
		try {
			fragmentTransaction = fragmentManager.beginTransaction();
			Fragment newFragment = null;
			if (url != null) {
				newFragment = new WebFragment();
				newFragment.setArguments(createWebViewBundle(url, true));
			}
			else {
				newFragment = (Fragment) fragmentClass.newInstance();
			}
			fragmentTransaction.replace(R.id.continer, newFragment, null);
			fragmentTransaction.setTransition(0);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
		catch (Exception e) {
			Logger.debug("Switch Fragment Error", e);
		}
		finally {
			// Cleared in every case, on success or error.
			fragmentTransaction = null;
		}
	}

	/**
	 * Appends appToken=push_id only to https URLs whose host is in tokenHosts and that do not
	 * already contain the push_id. With push_id "abc", ".../index.php" becomes
	 * ".../index.php?appToken=abc" and ".../a.php?x=1" becomes ".../a.php?x=1&appToken=abc";
	 * calling it again returns the URL unchanged. With no stored push_id, every URL comes back as
	 * given.
	 */
	public String appendAppToken(String url) {
		String pushId = appHelper.getPreference("push_id");
		Uri uri = Uri.parse(url);
		if (pushId == null || url.contains(pushId) || !"https".equalsIgnoreCase(uri.getScheme())
				|| !tokenHosts.contains(uri.getHost())) {
			return url;
		} else {
			return url + (url.contains("?") ? "&" : "?") + "appToken="+pushId;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound first and released in onDestroy.
		bindService(new Intent(this, NetworkConnectListener.class),
				serviceConnection, Context.BIND_AUTO_CREATE);

		visitedPages = new ArrayList<Integer>();
		// Must be set before initViews, whose page URLs call appendAppToken, which reads this
		// helper.
		appHelper = (ApplicationHelper) getApplicationContext();

		// The server check starts only when a national_id preference is stored.
		if (appHelper.getPreference("national_id") != null) {
			ServerCheck.startServerCheck(this);
		}

		helper = new PhotoPicker(this);
		initViews();
		// Runs after initViews, so the badge count of 1 applied there is cleared again.
		clearBadgeCount();
	}

	@Override
	protected void onDestroy() {
		if (DialogHolder.isDialogNull()) {
			DialogHolder.dismissDialog();
		}
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleLinkIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == requestTakePhoto && resultCode == RESULT_OK) {
			helper.handleTakeResult(uploadCallback);
		}
		else if (requestCode == requestPickImage && resultCode == RESULT_OK) {
			helper.handleSelectResult(data, uploadCallback);
		}
		else if (requestCode == requestAttachFile && resultCode == RESULT_OK) {
			helper.handleCropResult(uploadCallback);
		}
		else if (requestCode == requestQrCode && resultCode == RESULT_OK) {
			// appendAppToken runs here and again inside createWebViewBundle; the second call finds
			// the push_id already in the URL and leaves it unchanged.
			switchFragment(WebFragment.class,
					appendAppToken(data.getStringExtra(qrCodeUrlKey)));
		}
	}

	@Override
	public void onBackPressed() {
		PagerAdapter adapter = this.viewPager.getAdapter();
		Fragment active = (Fragment) adapter.instantiateItem(viewPager,
				viewPager.getCurrentItem());
		if (active instanceof WebFragment) {
			WebFragment webFragment = (WebFragment) active;
			if (webFragment.canGoBack()) {
				webFragment.goBack();
				return;
			}
		}
		else if (active instanceof IdnoFragment) {
			IdnoFragment idnoFragment = (IdnoFragment) active;
			if (idnoFragment.canGoBack()) {
				idnoFragment.goBack();
				return;
			}
		}
		showExitDialog();
	}
}
