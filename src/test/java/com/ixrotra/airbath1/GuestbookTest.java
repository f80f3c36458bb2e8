/*
 * Drives the guestbook end to end under Robolectric. Each test resets the backend, stores the
 * local user name, and seeds the board through the same HTTP form the app posts. It then opens
 * MainActivity and picks the guestbook menu item. Helpers read the list adapter, build rows fresh
 * through getView, and wait on the fragment's isRefreshing flag, because requests finish on other
 * threads. Assertions compare what the list and rows show with what the board returns when fetched
 * directly, and report mails with what the mail server received.
 */
package com.ixrotra.airbath1;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.ixrotra.airbath1.TestSupport.png;
import static com.ixrotra.airbath1.TestSupport.post;
import static com.ixrotra.airbath1.TestSupport.prefs;
import static com.ixrotra.airbath1.TestSupport.send;
import static com.ixrotra.airbath1.TestSupport.upload;
import static com.ixrotra.airbath1.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guestbook (FragmentGuestbook over MainActivity), its rows, replies and popup, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuestbookTest {
	private MainActivity main;
	private FragmentGuestbook guestbook;

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
		// Every test acts as this local user. Rows whose author matches it get the delete button,
		// and all other rows get the report button.
		prefs().edit().putString("prefUserName", "ann").commit();
	}

	/** A message saved on the board by someone, as the app saves them. */
	private static void say(String user, String content, String... more) {
		// Pads the four fixed fields to make room for the extra key and value pairs, then copies
		// those in after them. For example, two extra strings give a six-element form in key,
		// value order.
		String[] form = Arrays.copyOf(new String[] {"userId", user, "content", content}, 4 + more.length);
		System.arraycopy(more, 0, form, 4, more.length);
		post("http://board.example/messagesave_android.jsp", form);
	}

	private static String board() {
		// Reads the board's first page straight from the server, bypassing the app, so a test can
		// check what the server holds after an action.
		return new String(send("http://board.example/getmessage_android.jsp?messages_off_set=0", null, null));
	}

	private void openGuestbook() throws InterruptedException {
		// setup runs create, start and resume. executePendingTransactions makes the fragment added
		// by the menu item findable by its tag at once.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.guestbook));
		main.getSupportFragmentManager().executePendingTransactions();
		guestbook = (FragmentGuestbook) main.getSupportFragmentManager().findFragmentByTag("GuestBook");
		loaded();
	}

	/** Waits until the guestbook's last request is answered and its list shown. */
	private void loaded() throws InterruptedException {
		// Idling the main looper first runs any posted UI work that starts a request. waitFor then
		// waits for the answer, which arrives on another thread; lvItems exists only after the
		// first load.
		ShadowLooper.idleMainLooper();
		waitFor(() -> !guestbook.isRefreshing && guestbook.lvItems != null);
	}

	private ListAdapter list() {
		return guestbook.lvItems.getAdapter();
	}

	private Message item(int position) {
		return (Message) list().getItem(position);
	}

	private View row(int position) {
		// A null convertView forces a freshly inflated row, so each call shows the current item
		// and never a recycled view.
		return list().getView(position, null, guestbook.lvItems);
	}

	/** The text box above the list, where a message is typed. */
	private EditText box() {
		// Returns the first EditText among the fragment root's direct children.
		ViewGroup page = (ViewGroup) guestbook.getView();
		for (int i = 0;; i++) {
			if (page.getChildAt(i) instanceof EditText) {
				return (EditText) page.getChildAt(i);
			}
		}
	}

	private static void yes() {
		// Confirms the latest alert dialog, then runs the UI work its positive button posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void firstPageShowsTheNewest20() throws Exception {
		// There are 25 messages and a page holds 20. Newest first, m25 sits at position 0 down to
		// m6 at position 19, while m1 to m5 wait for the next page.
		for (int i = 1; i <= 25; i++) {
			say("bob", "m" + i);
		}
		openGuestbook();
		// The fragment's view sits directly in MainActivity's container.
		assertSame(main.findViewById(R.id.container), guestbook.getView().getParent());
		assertEquals(20, list().getCount());
		assertEquals("m25", item(0).getMessage_content());
		assertEquals("m6", item(19).getMessage_content());
		// The first row line is the author followed by " shared:", and the second line is the
		// content.
		assertEquals("bob shared:", text(row(0), R.id.fLine));
		assertEquals("m25", text(row(0), R.id.seLine));
	}

	@Test
	public void postPutsTheMessageOnTopAndOnTheServer() throws Exception {
		say("bob", "older");
		openGuestbook();
		box().setText("hello board");
		// Clicking view 654 with text in the box posts it. loaded then waits until the resulting
		// request has ended and the list is shown again.
		guestbook.getView().findViewById(654).performClick();
		loaded();
		assertEquals("hello board", item(0).getMessage_content());
		assertEquals("ann", item(0).getMessage_user_id());
		assertEquals(2, list().getCount());
		assertTrue(board().contains("hello board"));
		// A successful post clears the box.
		assertEquals("", box().getText().toString());
	}

	@Test
	public void emptyPostIsRefused() throws Exception {
		say("bob", "only");
		openGuestbook();
		// With the box empty the click only toasts. No request starts, so isRefreshing stays false
		// and the list keeps its one row.
		guestbook.getView().findViewById(654).performClick();
		assertEquals(main.getString(R.string.please_enter_something), ShadowToast.getTextOfLatestToast());
		assertFalse(guestbook.isRefreshing);
		assertEquals(1, list().getCount());
	}

	@Test
	public void refreshShowsMessagesPostedMeanwhile() throws Exception {
		say("bob", "first");
		openGuestbook();
		say("cy", "second");
		// Clicking view 742 reloads from the server, which picks up the message saved after the
		// first load.
		guestbook.getView().findViewById(742).performClick();
		loaded();
		assertEquals(2, list().getCount());
		assertEquals("second", item(0).getMessage_content());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		for (int i = 1; i <= 25; i++) {
			say("bob", "m" + i);
		}
		openGuestbook();
		box().setText("half typed");
		// The first visible position is 12 and 8 rows are visible, so 12 + 8 reaches the total of
		// 20. That is the list's end, and it triggers the next-page load. The half-typed text must
		// survive the reload.
		shadowOf(guestbook.lvItems).getOnScrollListener().onScroll(guestbook.lvItems, 12, 8, 20);
		loaded();
		// The 5 older messages are appended after the 20 already shown, so m1 lands at position
		// 24.
		assertEquals(25, list().getCount());
		assertEquals("m1", item(24).getMessage_content());
		assertEquals("half typed", box().getText().toString());
	}

	@Test
	public void closingTheGuestbookWhileItLoadsLeavesTheMainScreen() throws Exception {
		say("bob", "hi");
		openGuestbook();
		guestbook.getView().findViewById(742).performClick();
		// Back is pressed while the reload is still in flight. The test waits for that request to
		// end, then checks that the fragment has left the fragment manager and did not come back.
		main.onBackPressed();
		main.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> !guestbook.isRefreshing);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("GuestBook"));
	}

	@Test
	public void scrollingPastTheLastFullPageToastsNoMoreMessages() throws Exception {
		for (int i = 1; i <= 20; i++) {
			say("bob", "m" + i);
		}
		openGuestbook();
		// Exactly 20 messages fill the first page, so the next-page request finds none. The result
		// is a toast and an unchanged count.
		shadowOf(guestbook.lvItems).getOnScrollListener().onScroll(guestbook.lvItems, 12, 8, 20);
		loaded();
		assertEquals("No more messages to be loaded", ShadowToast.getTextOfLatestToast());
		assertEquals(20, list().getCount());
	}

	@Test
	public void longPressOnOwnMessageDeletesIt() throws Exception {
		say("bob", "theirs");
		say("ann", "mine");
		openGuestbook();
		// On the user's own row the long-press listener returns true and asks for confirmation.
		// yes confirms, and the message is deleted on the server and from the list.
		assertTrue(guestbook.lvItems.getOnItemLongClickListener().onItemLongClick(guestbook.lvItems, row(0), 0, 0));
		yes();
		loaded();
		assertFalse(board().contains("mine"));
		assertEquals(1, list().getCount());
		assertEquals("theirs", item(0).getMessage_content());
	}

	@Test
	public void deleteButtonOnOwnRowDeletesItThroughMainActivity() throws Exception {
		say("bob", "theirs");
		say("ann", "mine");
		openGuestbook();
		// The row's own delete button goes through MainActivity, yet it must end in the same
		// deletion as a long press.
		row(0).findViewById(R.id.deleteMessage).performClick();
		yes();
		loaded();
		assertFalse(board().contains("mine"));
		assertEquals("theirs", item(0).getMessage_content());
	}

	@Test
	public void othersMessagesCanOnlyBeReported() throws Exception {
		say("bob", "theirs");
		say("ann", "mine");
		openGuestbook();
		// Row 0 is the user's newest message, so delete is shown and report hidden; row 1 is
		// someone else's, so the reverse holds. INVISIBLE keeps each button's space in the row.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.deleteMessage).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.balert).getVisibility());
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.deleteMessage).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.balert).getVisibility());
		int dialogs = ShadowDialog.getShownDialogs().size();
		// On another's message the long press returns false and opens no dialog. It only toasts,
		// and the toast includes the message text.
		assertFalse(guestbook.lvItems.getOnItemLongClickListener().onItemLongClick(guestbook.lvItems, row(1), 1, 1));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("theirs"));
	}

	@Test
	public void reportMailsAnothersMessage() throws Exception {
		say("bob", "spam");
		openGuestbook();
		row(0).findViewById(R.id.balert).performClick();
		yes();
		// The mail is sent off the UI thread, so the test waits until the mail server holds it.
		waitFor(() -> Backend.mail().getReceivedMessages().length == 1);
		MimeMessage mail = Backend.mail().getReceivedMessages()[0];
		assertEquals("Report Post for Air Bath MessageBoard", mail.getSubject());
		String body = mail.getContent().toString();
		// The body carries the reported message's content, its author and its key, in that order.
		assertTrue(body.contains("Message content: spam Message user: bob Message Key: " + item(0).getMessage_key()));
		waitFor(() -> main.getString(R.string.notice_sent).equals(ShadowToast.getTextOfLatestToast()));

		// a rejected login: the user is told it was not sent
		String password = System.getProperty("report.mail.password");
		System.setProperty("report.mail.password", "not the password");
		try {
			row(0).findViewById(R.id.balert).performClick();
			yes();
			waitFor(() -> main.getString(R.string.server_problem).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("report.mail.password", password);
		}
		assertEquals(1, Backend.mail().getReceivedMessages().length);
	}

	@Test
	public void tapOnARowToastsMessageAndUser() throws Exception {
		say("bob", "hi");
		openGuestbook();
		// A tap toasts the message and then the author, each after its label string.
		guestbook.lvItems.performItemClick(row(0), 0, 0);
		assertEquals(main.getString(R.string.message) + "hi, " + main.getString(R.string.user_id) + "bob",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOnAnUploadedPictureOpensTheFullImage() throws Exception {
		say("bob", "plain");
		// The second message carries an uploaded picture's serving URL with default_image false.
		// Being newest, it is row 0, while the plain message in row 1 opens nothing when tapped.
		say("cy", "with picture", "default_image", "false", "servingUrl", upload(png()));
		openGuestbook();
		int dialogs = ShadowDialog.getShownDialogs().size();
		row(1).findViewById(R.id.userImg).performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		row(0).findViewById(R.id.userImg).performClick();
		// No dialog exists right after the click, because the picture is fetched on another
		// thread. The full-image dialog appears only once the bytes arrive, and it shows the
		// picture at width 40.
		assertEquals("fetched off the UI thread", dialogs, ShadowDialog.getShownDialogs().size());
		waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs);
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing());
		assertEquals(40, ((BitmapDrawable) ((ImageView) full.findViewById(R.id.full_image)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void encourageOnAReplyRowBumpsTheCountOnTheServer() throws Exception {
		say("bob", "nice", "encourages", "2");
		openGuestbook();
		// Builds a reply row directly from the first message with a new ReplyArrayAdapter. The
		// parent is a bare FrameLayout, since no replies screen is opened.
		View reply = new ReplyArrayAdapter(main, R.layout.rowlayout_replies, new Message[] {item(0)})
				.getView(0, null, new FrameLayout(main));
		reply.findViewById(R.id.breplyLike).performClick();
		// The on-screen count goes from 2 to 3 at once. The reload afterwards shows that the
		// server stored 3 as well.
		assertEquals("3", text(reply, R.id.tvrEncourage));
		guestbook.getView().findViewById(742).performClick();
		loaded();
		assertEquals("3", item(0).getEncourages());
	}

	@Test
	public void replyDeleteButtonDeletesTheEntryThroughTheOpenGuestbook() throws Exception {
		say("bob", "stays");
		say("ann", "my reply");
		openGuestbook();
		View reply = new ReplyArrayAdapter(main, R.layout.rowlayout_replies, new Message[] {item(0)})
				.getView(0, null, new FrameLayout(main));
		// The reply row's delete reaches the guestbook that is open. That deletes on the server
		// and reloads its list.
		reply.findViewById(R.id.deleteReply).performClick();
		yes();
		loaded();
		assertFalse(board().contains("my reply"));
		assertEquals("stays", item(0).getMessage_content());
	}

	@Test
	public void ownMessagesPopupListsOnlyTheUsersMessages() throws Exception {
		say("bob", "theirs");
		openGuestbook();
		PopupWindow none = guestbook.getPopupWindow_Messages_To_Delete();
		// Before the user has posted anything, the popup holds only the no-messages button.
		assertNotNull(none.getContentView().findViewById(R.id.btn_no_message_delete));
		// Lets any request the popup started end before the next post.
		loaded();

		box().setText("mine");
		guestbook.getView().findViewById(654).performClick();
		loaded();
		// After posting, the popup's content is a ListView whose rows, in the popup layout, show
		// only the user's own messages.
		ListView own = (ListView) guestbook.getPopupWindow_Messages_To_Delete().getContentView();
		assertTrue(own.getAdapter() instanceof PopupMessageArrayAdapter);
		for (int i = 0; i < own.getAdapter().getCount(); i++) {
			View row = own.getAdapter().getView(i, null, own);
			assertEquals("ann shared:", text(row, R.id.firstLine_popup));
			assertEquals("mine", text(row, R.id.secondLine_popup));
		}
		// Guards against the loop above passing on an empty adapter.
		assertTrue(own.getAdapter().getCount() > 0);
		loaded();
	}

	@Test
	public void emptyBoardShowsThePlaceholderRow() throws Exception {
		openGuestbook();
		// With nothing saved, the adapter still holds one placeholder message, and its row shows
		// "No date".
		assertEquals(1, list().getCount());
		assertEquals("no messages!!  Be the first one ", item(0).getMessage_content());
		assertEquals("No date", text(row(0), R.id.tvDate));
	}
}
