/*
 * Drives the my-home screens under Robolectric against a BackendServer that setUp gets from
 * Backend.start before each test: the village and family feeds, posting with photos and emoji,
 * post and talk details, the talk board and the system album picker. Each test seeds users and
 * posts through Backend.post and the server's accounts and files, opens a logged-in HomeActivity
 * with homeIn, and then taps views. Each activity the app starts is rebuilt from the intent it was
 * started with. The helpers rows and row read list rows without the pull-to-refresh wrapper, and
 * until(...) conditions hold every assertion back until the asynchronous replies have shown.
 * MediaStoreImages answers the album screens' MediaStore queries from its static paths list, which
 * each album test clears and refills.
 */
package com.zalvavan.jiajiabang.myhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalvavan.jiajiabang.Backend.fill;
import static com.zalvavan.jiajiabang.Backend.text;
import static com.zalvavan.jiajiabang.Backend.until;
import static com.zalvavan.jiajiabang.Backend.waitForActivity;
import static com.zalvavan.jiajiabang.Backend.waitForAlert;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvavan.jiajiabang.Backend;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.XHelperService;
import com.zalvavan.jiajiabang.adapter.TalkListGridViewAdapter;
import com.zalvavan.jiajiabang.albums.SystemAlbumsListActivity;
import com.zalvavan.jiajiabang.albums.SystemAlbumsPhotoActivity;
import com.zalvavan.jiajiabang.albums.TalkReplyView;
import com.zalvavan.jiajiabang.albums.UploadPhraseActivity;
import com.zalvavan.jiajiabang.bang.SearchImagesActivity;
import com.zalvavan.jiajiabang.entity.TalkInfoListEntity;
import com.zalvavan.jiajiabang.main.HomeActivity;
import com.zalvavan.jiajiabang.main.fpWebViewActivity;
import com.zalvavan.jiajiabang.models.CommentEntity;
import com.zalvavan.jiajiabang.models.TalkListEntity;
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.talk.TalkListActivity;
import com.zalvavan.jiajiabang.talk.TalkinfoActivity;
import com.zalvavan.jiajiabang.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The feeds, posting, post detail and talk board jobs through the real screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedsJobsTest {


	/**
	 * Replaced in setUp before each test; tests add files to it, write to its accounts and count
	 * its file keys, so each test works against the server returned for that run.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		// Registers MediaStoreImages under the MediaStore authority, so the album screens' image
		// queries are answered from its paths list.
		Robolectric.buildContentProvider(MediaStoreImages.class).create(MediaStore.AUTHORITY);
		// Storage reads as mounted by default; the two no-storage-card tests switch it to
		// unmounted themselves after this has run.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	private static String newPhone() {
		// The suffix comes from Backend.next under this class's own key, and the prefix differs
		// from the one ShopJobsTest uses, so the two classes do not register the same phone.
		return "1381000" + Backend.next("feedsjobs.phone", 1000);
	}

	/** Registers a user elsewhere; a community id is what the community settings page stores for it. */
	private String user(String communityId) throws Exception {
		String phone = newPhone();
		Backend.register(phone, "secret1");
		// The community id goes onto the account only after registering, so the returned user
		// already belongs to that community when the test posts for them.
		server.accounts.byPhone(phone).put("communityId", communityId);
		return Backend.userId(phone);
	}

	/** A life-circle post (life_type 0 family, 1 neighbourhood) with the photos, stored on the stand-in first. */
	private void post(String userId, String lifeType, String text, String... photos) throws Exception {
		StringBuilder imageUrl = new StringBuilder();
		for (String photo : photos) {
			// Each photo gets a one-byte file on the server before it is named in imageUrl, so the
			// image requests the feed makes for it can be answered.
			server.putFile(photo, new byte[] {1});
			// Each path is followed by a comma: two photos give "Message/v1.jpg,Message/v2.jpg,"
			// and no photos give an empty imageUrl.
			imageUrl.append(photo).append(',');
		}
		Backend.post("addLifeCircleInfo", "userId", userId, "content", text, "imageUrl", imageUrl.toString(), "life_type", lifeType);
	}

	/** A new user of the community, logged in at the home screen. */
	private HomeActivity homeIn(String communityId) throws Exception {
		String phone = newPhone();
		HomeActivity home = Backend.home(phone, "secret1");
		// The community is written to the account only after Backend.home has logged in; callers
		// open the my-home tab afterwards, so its first list request already finds the community
		// in place.
		server.accounts.byPhone(phone).put("communityId", communityId);
		return home;
	}

	private static UserEntity me(Activity activity) {
		// Tests take uid and nickname from this object to post as this user or to compare against
		// what the screens show.
		return ((CustomApplication) activity.getApplication()).user;
	}

	/** Opens the my-home tab (village page first) and returns its view. */
	private static View myHome(HomeActivity home) throws Exception {
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("myhome");
		// The tab's fragment need not exist right after the tab is set, so this waits until the
		// tag finds it before its view is taken.
		until(() -> home.getSupportFragmentManager().findFragmentByTag("myhome") != null);
		return home.getSupportFragmentManager().findFragmentByTag("myhome").getView();
	}

	/** The rows of a list or grid, without the pull-to-refresh header and footer. */
	private static Adapter rows(View screen, int listId) {
		Adapter adapter = ((AbsListView) screen.findViewById(listId)).getAdapter();
		// Pull-to-refresh lists wrap their adapter in a HeaderViewListAdapter; unwrapping it makes
		// position 0 the first post rather than the header, while adapters without a wrapper are
		// returned unchanged.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Row i as the list draws it, with its listeners. */
	private static View row(View screen, int listId, int i) {
		// A null convert view makes the adapter build a new row from its current data on each
		// call, so a row taken earlier is a separate view that keeps whatever it showed then.
		return rows(screen, listId).getView(i, null, (AbsListView) screen.findViewById(listId));
	}

	/** Pulls the village list down again. */
	private static void refresh(HomeActivity home) {
		for (Fragment page : home.getSupportFragmentManager().findFragmentByTag("myhome").getChildFragmentManager().getFragments()) {
			// Only the Village child page of the my-home pager gets onRefresh; other pages, such
			// as the family list, are left as they are.
			if (page instanceof Village) {
				((Village) page).onRefresh();
			}
		}
	}

	private static boolean shown(View view, int id) {
		// Only VISIBLE counts: INVISIBLE and GONE both give false.
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void villageAndFriendsListThePostsWithPhotosAndLikes() throws Exception {
		// Seeds two posts by other users, one per community: the cat post with two photos in
		// community 1, and a post without photos in community 2.
		post(user("1"), "1", "楼下有只猫", "Message/v1.jpg", "Message/v2.jpg");
		post(user("2"), "1", "别的小区");
		HomeActivity home = homeIn("1");
		String me = me(home).uid;
		// Of the home user's three posts, only the flea-market one is life type 1. Community 1's
		// village list therefore holds two posts, and the two type 0 posts go to the family list.
		post(me, "1", "周末跳蚤市场", "Message/v1.jpg");
		post(me, "0", "今晚吃饺子");
		post(me, "0", "妈妈生日快乐", "Message/v2.jpg");

		View village = myHome(home);
		// The list fills in only after the reply comes back. Row 0 is the newest post, the home
		// user's, and row 1 is the cat post.
		until(() -> rows(village, R.id.lv_myhome_village).getCount() == 2);
		assertEquals("滨湖花园有 1位邻居", text(village, R.id.home_chang_desc));
		assertEquals("周末跳蚤市场", text(row(village, R.id.lv_myhome_village, 0), R.id.message_info));
		View cat = row(village, R.id.lv_myhome_village, 1);
		assertEquals("楼下有只猫", text(cat, R.id.message_info));
		// The cat post has two photos, so exactly the first two image views show and the third
		// stays hidden.
		assertTrue(shown(cat, R.id.image_view1) && shown(cat, R.id.image_view2) && !shown(cat, R.id.image_view3));

		// like it, then once more
		cat.findViewById(R.id.dianzanLinearLayout).performClick();
		// The like reply comes as an alert, and the tapped row's own counter goes to 1.
		assertEquals("点赞成功!", waitForAlert());
		assertEquals("1", text(cat, R.id.hit_num));
		// The second tap is refused with another alert; the count is then read from a freshly
		// built row, so it shows the list's data and not just the tapped view.
		cat.findViewById(R.id.dianzanLinearLayout).performClick();
		assertEquals("您已经点过赞了", waitForAlert());
		assertEquals("1", text(row(village, R.id.lv_myhome_village, 1), R.id.hit_num));

		// the community settings page: choosing 翡翠湖小区 moves the neighbours circle there
		village.findViewById(R.id.home_chang_set).performClick();
		// The settings button only starts fpWebViewActivity; the test builds that activity from
		// the captured intent, since Robolectric does not launch started activities itself.
		fpWebViewActivity settings = Robolectric.buildActivity(fpWebViewActivity.class, waitForActivity(fpWebViewActivity.class)).setup().get();
		String page = Backend.loaded(settings);
		// The settings page is addressed by the logged-in user's id, so what it saves applies to
		// that user.
		assertEquals(server.url() + "/ibsApp/page/lifeCircle/llzx_gl.html?userId=" + me, page);
		assertTrue(Backend.readPage(page).contains("value=\"1\" checked>滨湖花园"));
		// Reading the page with communityId 2 answers with the new community's name; the village
		// list is then refreshed by hand to load that community.
		assertTrue(Backend.readPage(page, "communityId", "2").contains("已设置为 翡翠湖小区"));
		refresh(home);
		until(() -> text(village, R.id.home_chang_desc).equals("翡翠湖小区有 1位邻居"));
		// After the move, the village list holds the home user's flea-market post and the
		// community 2 post, with the latter in row 1.
		until(() -> rows(village, R.id.lv_myhome_village).getCount() == 2);
		assertEquals("别的小区", text(row(village, R.id.lv_myhome_village, 1), R.id.message_info));

		// the family page lists the family posts
		village.findViewById(R.id.myhome_actionbar_friends).performClick();
		// The friends button switches to the family page, which has its own list; it holds the two
		// life type 0 posts, newest first.
		until(() -> rows(village, R.id.lv_myhome_friends).getCount() == 2);
		View birthday = row(village, R.id.lv_myhome_friends, 0);
		assertEquals("妈妈生日快乐", text(birthday, R.id.message_info));
		assertTrue(shown(birthday, R.id.image_view1));
		assertEquals("今晚吃饺子", text(row(village, R.id.lv_myhome_friends, 1), R.id.message_info));
	}

	@Test
	public void aPostsPhotosOpenInTheImageViewer() throws Exception {
		post(user("3"), "1", "花开了", "Message/s1.jpg", "Message/s2.jpg");
		View village = myHome(homeIn("3"));
		// This user is in community 3, where the only post is the flower post with two photos.
		until(() -> rows(village, R.id.lv_myhome_village).getCount() == 1);

		// Tapping the second photo opens the viewer on item 1 of 2; paging back to item 0 makes
		// the counter read 1/2, so the counter counts from one.
		row(village, R.id.lv_myhome_village, 0).findViewById(R.id.image_view2).performClick();
		SearchImagesActivity viewer = Robolectric.buildActivity(SearchImagesActivity.class,
				waitForActivity(SearchImagesActivity.class)).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_page);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals("1/2", text(viewer.getWindow().getDecorView(), R.id.image_size));
	}

	/** The phone's MediaStore: its images are the files of paths; a scanned file keeps its file address. */
	public static class MediaStoreImages extends Backend.QueryProvider {
		/**
		 * Static, so the tests can fill it without reaching the provider instance; since it is
		 * shared, each test that uses it clears it first.
		 */
		static final List<String> paths = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets a single DATA column with one row per path, in list order, whatever
			// its projection, selection or sort; null and empty paths are passed on as they are.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			for (String path : paths) {
				cursor.addRow(new Object[] {path});
			}
			return cursor;
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// The method name and extras are ignored: the arg path alone decides the file Uri that
			// comes back under EXTRA_STREAM.
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	private static void photo(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// Writes a 60 by 40 JPEG of a single colour at quality 90, after creating the parent
		// folders; every test that reaches this method runs in GraphicsMode NATIVE.
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The next intent that the activity started for a result, of that type or action. */
	private static Intent startedForResult(Activity activity, String typeOrAction) {
		ShadowActivity.IntentForResult next;
		// Intents that match neither the action nor the component's class name are taken off the
		// queue and dropped; the first match is returned, and any intents after it stay queued.
		while ((next = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null) {
			// The component is checked for null because the camera intent is matched by its action
			// alone and has no component.
			if (typeOrAction.equals(next.intent.getAction())
					|| next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(typeOrAction)) {
				return next.intent;
			}
		}
		// When nothing in the queue matches, the test fails with the name it looked for.
		throw new AssertionError(typeOrAction + " not started");
	}

	/** Adds a photo from the camera: the camera writes it where the screen asked. */
	private static void takePhoto(UploadPhraseActivity upload) throws Exception {
		addPhoto(upload, R.id.take_pic);
		Intent camera = startedForResult(upload, MediaStore.ACTION_IMAGE_CAPTURE);
		// The screen's camera intent names an EXTRA_OUTPUT file Uri; writing a green JPEG there
		// before delivering RESULT_OK with no data acts like a camera that saved its picture where
		// it was asked.
		photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN);
		Shadows.shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Taps the "add photo" cell of the posting screen and picks the popup's entry. */
	private static void addPhoto(UploadPhraseActivity upload, int entry) {
		GridView grid = (GridView) upload.findViewById(R.id.pic_layout);
		// The add cell is the grid's last item, so it is taken at count - 1; each photo that is
		// added pushes it one place along.
		View add = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
		add.findViewById(R.id.root_layout).performClick();
		// The tap opens a popup window, and entry picks one of its choices, such as take_pic for
		// the camera or choose_pic for the gallery.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void postALifeCircleMessageWithGalleryPhotosAndAnEmoji() throws Exception {
		// Three photos go into a Camera folder under the external cache dir, the first red and the
		// other two blue; their absolute paths are what MediaStoreImages returns.
		File folder = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "DCIM/Camera");
		MediaStoreImages.paths.clear();
		for (int i = 0; i < 3; i++) {
			photo(new File(folder, "IMG_" + i + ".jpg"), i == 0 ? Color.RED : Color.BLUE);
			MediaStoreImages.paths.add(new File(folder, "IMG_" + i + ".jpg").getAbsolutePath());
		}
		View village = myHome(homeIn("2"));
		// ibtn_right on the my-home view opens the posting screen, titled 发布信息 here.
		village.findViewById(R.id.ibtn_right).performClick();
		UploadPhraseActivity upload = Robolectric.buildActivity(UploadPhraseActivity.class,
				waitForActivity(UploadPhraseActivity.class)).setup().get();
		assertEquals("发布信息", text(upload.getWindow().getDecorView(), R.id.title));

		// the gallery: the folder, then two of its photos
		addPhoto(upload, R.id.choose_pic);
		ShadowActivity uploadShadow = Shadows.shadowOf(upload);
		// The upload screen starts the album list for a result; the list is built from the
		// captured intent, and its result is later handed back through receiveResult.
		Intent toAlbums = startedForResult(upload, SystemAlbumsListActivity.class.getName());
		SystemAlbumsListActivity albums = Robolectric.buildActivity(SystemAlbumsListActivity.class, toAlbums).setup().get();
		until(() -> ((AbsListView) albums.findViewById(R.id.listView)).getAdapter() != null);
		View albumsScreen = albums.getWindow().getDecorView();
		// The three paths share one folder, so the list shows a single album named after it, with
		// the count (3).
		assertEquals("Camera", text(row(albumsScreen, R.id.listView, 0), R.id.name));
		assertEquals("(3)", text(row(albumsScreen, R.id.listView, 0), R.id.num));
		AbsListView albumList = (AbsListView) albums.findViewById(R.id.listView);
		albumList.performItemClick(row(albumsScreen, R.id.listView, 0), 0, 0);
		// Tapping the album starts the photo grid for a result, in the same way the upload screen
		// started the album list.
		Intent toPhotos = startedForResult(albums, SystemAlbumsPhotoActivity.class.getName());
		SystemAlbumsPhotoActivity photos = Robolectric.buildActivity(SystemAlbumsPhotoActivity.class, toPhotos).setup().get();
		until(() -> ((AbsListView) photos.findViewById(R.id.gridView)).getAdapter() != null);
		View photosScreen = photos.getWindow().getDecorView();
		GridView photoGrid = (GridView) photos.findViewById(R.id.gridView);
		assertEquals(3, photoGrid.getAdapter().getCount());
		photoGrid.performItemClick(row(photosScreen, R.id.gridView, 0), 0, 0);
		// Photos 0 and 2 are picked, so the counter reads 2.
		photoGrid.performItemClick(row(photosScreen, R.id.gridView, 2), 2, 2);
		assertEquals("2", text(photosScreen, R.id.tip_num));
		photos.findViewById(R.id.confirmBtn).performClick();
		// Results go back innermost first: the photo grid's result to the album list, then the
		// album list's result to the upload screen.
		Shadows.shadowOf(albums).receiveResult(toPhotos, Activity.RESULT_OK, Shadows.shadowOf(photos).getResultIntent());
		uploadShadow.receiveResult(toAlbums, Activity.RESULT_OK, Shadows.shadowOf(albums).getResultIntent());
		// The upload grid then holds 3 items: the two chosen photos plus the add cell.
		assertEquals(3, ((GridView) upload.findViewById(R.id.pic_layout)).getAdapter().getCount());

		// the text with an emoji from the panel
		fill(upload, R.id.phrase_edit, "楼道灯坏了");
		((android.widget.EditText) upload.findViewById(R.id.phrase_edit)).setSelection(5);
		upload.findViewById(R.id.smile).performClick();
		// Giving the main looper 200 ms lets the emoji panel lay out its pager before its first
		// page is read as child 0.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		ViewPager emojiPager = (ViewPager) upload.findViewById(R.id.emojiViewPager);
		GridView emojiPage = (GridView) emojiPager.getChildAt(0);
		emojiPage.performItemClick(emojiPage.getAdapter().getView(0, null, emojiPage), 0, 0);
		String text = ((TextView) upload.findViewById(R.id.phrase_edit)).getText().toString();
		// The emoji goes in after the typed text as a bracket code of the form [/name]; the
		// pattern checks only that shape, not which emoji was chosen.
		assertTrue(text, text.matches("楼道灯坏了\\[/[^\\]]+\\]"));

		upload.findViewById(R.id.action).performClick();
		// Posting returns to HomeActivity; its intent is caught first, and the success toast is
		// read after it.
		Intent back = waitForActivity(HomeActivity.class);
		assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());

		// the new post in the village list, its photos served back by the stand-in
		HomeActivity home2 = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
		View village2 = myHome(home2);
		until(() -> rows(village2, R.id.lv_myhome_village).getCount() == 1);
		View post = row(village2, R.id.lv_myhome_village, 0);
		assertEquals(text, text(post, R.id.message_info));
		assertTrue(shown(post, R.id.image_view1) && shown(post, R.id.image_view2) && !shown(post, R.id.image_view3));
		TalkInfoListEntity entity = (TalkInfoListEntity) rows(village2, R.id.lv_myhome_village).getItem(0);
		assertTrue(entity.getImagename1().startsWith("Message/"));
		// The stored image name starts with Message/, and the address Constants builds from it is
		// fetched from the server, showing that the upload stored non-empty bytes.
		try (InputStream in = new URL(Constants.server(Constants.getMessageImage(entity.getImagename1()))).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void theAlbumsListWithoutAStorageCardSaysSoAndListsNothing() throws Exception {
		MediaStoreImages.paths.clear();
		// A single empty path is offered while storage reads as unmounted; the list still gets an
		// adapter but no rows, and a toast says there is no memory card.
		MediaStoreImages.paths.add("");
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
		SystemAlbumsListActivity albums = Robolectric.buildActivity(SystemAlbumsListActivity.class).setup().get();
		until(() -> ((AbsListView) albums.findViewById(R.id.listView)).getAdapter() != null);
		assertEquals(0, rows(albums.getWindow().getDecorView(), R.id.listView).getCount());
		until(() -> "内存卡不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void thePhotosOfAnAlbumWithoutAStorageCardSaySoAndShowNothing() throws Exception {
		MediaStoreImages.paths.clear();
		MediaStoreImages.paths.add("");
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
		SystemAlbumsPhotoActivity photos = Robolectric.buildActivity(SystemAlbumsPhotoActivity.class,
				new Intent().putExtra("albums_name", "DCIM")).setup().get();
		until(() -> ((AbsListView) photos.findViewById(R.id.gridView)).getAdapter() != null);
		assertEquals(0, rows(photos.getWindow().getDecorView(), R.id.gridView).getCount());
		until(() -> "内存卡不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theAlbumsListCountsAFoldersPhotosPastAnImageWithoutAPath() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "DCIM/Camera");
		MediaStoreImages.paths.clear();
		MediaStoreImages.paths.add(new File(folder, "IMG_0.jpg").getAbsolutePath());
		// The null path in the middle does not stop the scan, so the Camera album counts both
		// named images around it, giving (2).
		MediaStoreImages.paths.add(null);
		MediaStoreImages.paths.add(new File(folder, "IMG_1.jpg").getAbsolutePath());
		SystemAlbumsListActivity albums = Robolectric.buildActivity(SystemAlbumsListActivity.class).setup().get();
		until(() -> ((AbsListView) albums.findViewById(R.id.listView)).getAdapter() != null);
		View screen = albums.getWindow().getDecorView();
		assertEquals(1, rows(screen, R.id.listView).getCount());
		assertEquals("Camera", text(row(screen, R.id.listView, 0), R.id.name));
		assertEquals("(2)", text(row(screen, R.id.listView, 0), R.id.num));
	}

	/** The newest talk of the stand-in's talk board. */
	private static JSONObject newestTalk() throws Exception {
		// Asks for the talk list with an empty nextCursor and takes item 0 of its data array as
		// the newest talk.
		return new JSONObject(Backend.post("getNewTalkList", "nextCursor", "")).getJSONArray("data").getJSONObject(0);
	}

	@Test
	public void theTalkGridShowsTheTalksItIsGivenAndTakesALike() throws Exception {
		Backend.post("insertTalk", "userId", user(""), "messageInfo", "电梯修好了", "imageUrl", "");
		JSONObject newest = newestTalk();
		HomeActivity home = homeIn("");
		TalkListEntity talk = new TalkListEntity();
		// The entity is filled by hand from the server's JSON, with createTime.time read as epoch
		// milliseconds, so the grid adapter is tested apart from any list screen.
		talk.setTalkId(newest.getInt("talkId"));
		talk.setMessageInfo(newest.getString("messageInfo"));
		talk.setNickname(newest.getString("nickname"));
		talk.setTalk_time(new java.util.Date(newest.getJSONObject("createTime").getLong("time")));
		GridView grid = new GridView(home);
		grid.setAdapter(new TalkListGridViewAdapter(home, java.util.Collections.singletonList(talk)));
		assertEquals(1, grid.getAdapter().getCount());
		View view = grid.getAdapter().getView(0, null, grid);
		assertEquals("电梯修好了", text(view, R.id.message_info));

		// Clears earlier toasts, so the wait below ends on the like's own toast.
		ShadowToast.reset();
		view.findViewById(R.id.dianzan).performClick();
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("点赞成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theEmojiReplyViewHandsTheSentCommentToItsHost() throws Exception {
		Backend.post("insertTalk", "userId", user(""), "messageInfo", "超市几点关门", "imageUrl", "");
		int talkId = newestTalk().getInt("talkId");
		HomeActivity home = homeIn("");
		TalkReplyView reply = new TalkReplyView(home);
		List<CommentEntity> sent = new ArrayList<>();
		// sent::add collects what the view hands to its host after a successful send; exactly one
		// comment carrying the typed text must arrive.
		reply.setOnCommentSendSuccess(sent::add);
		reply.showCommentView(null, talkId, 0, "talk", me(home).uid, false);
		((TextView) reply.findViewById(R.id.editText)).setText("晚上十点");
		reply.findViewById(R.id.sendBtn).performClick();
		// The reply view reports success by a toast rather than the alerts the detail screens use.
		until(() -> "评论成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, sent.size());
		assertEquals("晚上十点", sent.get(0).content);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theTalkBoardListsTalksTakesLikesAndANewTalkWithACameraPhoto() throws Exception {
		String other = user("");
		// Seeds two talks by another user: the parcel talk with one stored photo, then the water
		// notice with none. The board lists newest first, so the notice is row 0 and the parcel
		// talk row 1.
		server.putFile("Message/t1.jpg", new byte[] {1});
		Backend.post("insertTalk", "userId", other, "messageInfo", "谁家的快递放错了", "imageUrl", "Message/t1.jpg,");
		Backend.post("insertTalk", "userId", other, "messageInfo", "明天停水", "imageUrl", "");
		View myHome = myHome(homeIn(""));
		myHome.findViewById(R.id.myhome_actionbar_message).performClick();
		// The message button swaps in the page that holds dajial, which can be found only once it
		// has been added; tapping it opens TalkListActivity.
		until(() -> myHome.findViewById(R.id.dajial) != null);
		myHome.findViewById(R.id.dajial).performClick();
		// The controller is kept, not just the activity, so the board can be paused and resumed
		// later to load again.
		ActivityController<TalkListActivity> board = Robolectric.buildActivity(TalkListActivity.class,
				waitForActivity(TalkListActivity.class)).setup();
		View screen = board.get().getWindow().getDecorView();
		assertEquals("大家聊", text(screen, R.id.title));
		until(() -> rows(screen, R.id.lv_talk).getCount() >= 2);
		assertEquals("明天停水", text(row(screen, R.id.lv_talk, 0), R.id.message_info));
		View parcel = row(screen, R.id.lv_talk, 1);
		assertEquals("谁家的快递放错了", text(parcel, R.id.message_info));
		assertTrue(shown(parcel, R.id.image_view1) && !shown(parcel, R.id.image_view2));

		// like it, then once more
		parcel.findViewById(R.id.dianzanLinearLayout).performClick();
		until(() -> "点赞成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(parcel, R.id.hit_num));
		parcel.findViewById(R.id.dianzanLinearLayout).performClick();
		// The board refuses a second like with its own longer text, and the count stays at 1.
		until(() -> "您已经点过赞了,不能再点!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(parcel, R.id.hit_num));

		// "发布": a talk with a photo from the camera
		board.get().findViewById(R.id.action).performClick();
		Intent toUpload = waitForActivity(UploadPhraseActivity.class);
		// The board's publish action opens the upload screen with flag 1, and that screen is
		// titled 发布留言 instead of 发布信息.
		assertEquals("1", toUpload.getStringExtra("flag"));
		UploadPhraseActivity upload = Robolectric.buildActivity(UploadPhraseActivity.class, toUpload).setup().get();
		assertEquals("发布留言", text(upload.getWindow().getDecorView(), R.id.title));
		takePhoto(upload);
		fill(upload, R.id.phrase_edit, "捡到一把钥匙");
		upload.findViewById(R.id.action).performClick();
		// A successful post finishes the upload screen, so isFinishing shows that the reply has
		// arrived.
		until(upload::isFinishing);
		assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());

		// After pause and resume the board loads again. The new talk is row 0 with its photo, and
		// the liked parcel talk has moved down to row 2, still counting one like.
		board.pause().resume();
		until(() -> rows(screen, R.id.lv_talk).getCount() >= 3
				&& "捡到一把钥匙".equals(text(row(screen, R.id.lv_talk, 0), R.id.message_info)));
		assertTrue(shown(row(screen, R.id.lv_talk, 0), R.id.image_view1));
		assertEquals("1", text(row(screen, R.id.lv_talk, 2), R.id.hit_num));
	}

	@Test
	public void aLifeCirclePostsDetailTakesCommentsAndLikes() throws Exception {
		post(user("4"), "1", "有人一起晨跑吗");
		HomeActivity home = homeIn("4");
		View village = myHome(home);
		// The morning-run post is the only one in community 4.
		until(() -> rows(village, R.id.lv_myhome_village).getCount() == 1);

		// Tapping the row itself, not a button in it, opens TalkinfoActivity.
		row(village, R.id.lv_myhome_village, 0).performClick();
		TalkinfoActivity detail = Robolectric.buildActivity(TalkinfoActivity.class, waitForActivity(TalkinfoActivity.class)).setup().get();
		View screen = detail.getWindow().getDecorView();
		// The detail list starts with a single row, the post shown as its header; each comment
		// adds a row after it.
		until(() -> rows(screen, R.id.lv_talkinfo).getCount() == 1);
		assertEquals("有人一起晨跑吗", text(row(screen, R.id.lv_talkinfo, 0), R.id.message_info));
		fill(detail, R.id.editText, "我六点到");
		detail.findViewById(R.id.sendBtn).performClick();
		assertEquals("发布评论成功", waitForAlert());
		until(() -> rows(screen, R.id.lv_talkinfo).getCount() == 2);
		View comment = row(screen, R.id.lv_talkinfo, 1);
		assertEquals("我六点到", text(comment, R.id.message_info));
		// A comment row shows the commenter's nickname, here the home user's.
		assertEquals(me(home).nickname, text(comment, R.id.user_name));
		View header = row(screen, R.id.lv_talkinfo, 0);
		header.findViewById(R.id.dianzanLinearLayout).performClick();
		assertEquals("点赞成功!", waitForAlert());
		// The like is made in the detail's header row, and that header's own counter goes to 1.
		assertEquals("1", text(header, R.id.hit_num));

		// pulled again, the village list counts the comment and the like
		refresh(home);
		// Once refreshed, the village row counts the detail screen's single comment as one reply
		// and its like as one like.
		until(() -> rows(village, R.id.lv_myhome_village).getCount() == 1);
		assertEquals("1", text(row(village, R.id.lv_myhome_village, 0), R.id.reply));
		assertEquals("1", text(row(village, R.id.lv_myhome_village, 0), R.id.hit_num));
	}

	@Test
	public void aTalksDetailAndTheEmojiReplyViewTakeCommentsAndLikes() throws Exception {
		Backend.post("insertTalk", "userId", user(""), "messageInfo", "小区门口新开了面包店", "imageUrl", "");
		HomeActivity home = homeIn("");
		// The board is built directly, not reached through the my-home tab, and its controller is
		// kept so it can reload later.
		ActivityController<TalkListActivity> board = Robolectric.buildActivity(TalkListActivity.class).setup();
		View boardScreen = board.get().getWindow().getDecorView();
		until(() -> rows(boardScreen, R.id.lv_talk).getCount() > 0);
		assertEquals("小区门口新开了面包店", text(row(boardScreen, R.id.lv_talk, 0), R.id.message_info));

		row(boardScreen, R.id.lv_talk, 0).performClick();
		TalkinfoActivity talk = Robolectric.buildActivity(TalkinfoActivity.class, waitForActivity(TalkinfoActivity.class)).setup().get();
		View screen = talk.getWindow().getDecorView();
		until(() -> rows(screen, R.id.lv_talkinfo).getCount() == 1);
		fill(talk, R.id.editText, "好吃吗");
		talk.findViewById(R.id.sendBtn).performClick();
		assertEquals("发布评论成功", waitForAlert());
		until(() -> rows(screen, R.id.lv_talkinfo).getCount() == 2);
		assertEquals("好吃吗", text(row(screen, R.id.lv_talkinfo, 1), R.id.message_info));
		View header = row(screen, R.id.lv_talkinfo, 0);
		header.findViewById(R.id.dianzanLinearLayout).performClick();
		assertEquals("点赞成功!", waitForAlert());
		header.findViewById(R.id.dianzanLinearLayout).performClick();
		assertEquals("您已经点过赞了", waitForAlert());
		assertEquals("1", text(header, R.id.hit_num));

		// the emoji reply view comments on the same talk (flag "talk") through replyComment
		String talkId = ((TalkInfoListEntity) rows(boardScreen, R.id.lv_talk).getItem(0)).getLifeCircleId();
		TalkReplyView reply = new TalkReplyView(talk);
		reply.showCommentView(null, Integer.parseInt(talkId), 0, "talk", me(home).uid, false);
		((TextView) reply.findViewById(R.id.editText)).setText("明天去买");
		reply.findViewById(R.id.sendBtn).performClick();
		until(() -> "评论成功!".equals(ShadowToast.getTextOfLatestToast()));

		board.pause().resume();
		// After the board reloads, the talk counts 2 replies, one from the detail screen and one
		// from the reply view, and the single like.
		until(() -> rows(boardScreen, R.id.lv_talk).getCount() > 0 && "2".equals(text(row(boardScreen, R.id.lv_talk, 0), R.id.reply)));
		assertEquals("1", text(row(boardScreen, R.id.lv_talk, 0), R.id.hit_num));
	}

	@Test
	public void aNewPostInTheUsersCirclesRaisesTheMyHomeBadge() throws Exception {
		String me = me(homeIn("5")).uid;
		// Waits until XHelperService holds a record with this user's id before the other user
		// posts.
		until(() -> me.equals(XHelperService.getSHelper().findLiftCirclenum(me).userId));
		post(user("5"), "1", "新邻居报到");

		// A second HomeActivity is built; tab 3's badge turns visible once the count for the new
		// community 5 post is stored.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View badge = ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).findViewById(R.id.msgNum);
		until(() -> badge.getVisibility() == View.VISIBLE);
		// The stored community count is 1, from the one new post; opening the myhome tab then
		// hides the badge.
		assertEquals("1", XHelperService.getSHelper().findLiftCirclenum(me).community_count);
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("myhome");
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void postingRefusesNoTextAndNoPhotoAndMoreThanAHundredCharacters() throws Exception {
		myHome(homeIn("6")).findViewById(R.id.ibtn_right).performClick();
		UploadPhraseActivity upload = Robolectric.buildActivity(UploadPhraseActivity.class,
				waitForActivity(UploadPhraseActivity.class)).setup().get();
		// Counts the server's files before any attempt, so the refused attempts can be shown to
		// store no upload.
		int files = server.fileKeys().size();

		upload.findViewById(R.id.action).performClick();
		// With nothing entered, the text check comes first; once there is text but no photo, the
		// photo check refuses next.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		fill(upload, R.id.phrase_edit, "只有字没有照片");
		upload.findViewById(R.id.action).performClick();
		assertEquals("请增加照片", ShadowToast.getTextOfLatestToast());

		takePhoto(upload);
		StringBuilder tooLong = new StringBuilder();
		// 101 characters, one more than the 100 that the toast names, are refused even though a
		// photo is now present.
		for (int i = 0; i < 101; i++) {
			tooLong.append('字');
		}
		fill(upload, R.id.phrase_edit, tooLong.toString());
		upload.findViewById(R.id.action).performClick();
		assertEquals("内容太长,最多100个汉字", ShadowToast.getTextOfLatestToast());
		// Gives any upload that the refused tap might have started 200 ms to store a file before
		// the count is compared.
		Thread.sleep(200);
		assertEquals(files, server.fileKeys().size());
		// The refused screen stays open, so the user can shorten the text and try again.
		assertTrue(!upload.isFinishing());
	}
}
