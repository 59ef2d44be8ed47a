package com.zenrodor.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belberex.funtastic.stub.StubServer;
import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in server's TLS (SunJSSE) fails with Conscrypt installed
public class FBFriendsTest {
	StubServer server;
	ActivityController<FBMain> fb;
	String picked;

	@After
	public void tearDown() {
		// Ends the activity, closes the session and clears the static user, so the next test
		// starts logged out.
		if (fb != null) fb.pause().stop().destroy();
		if (Session.getActiveSession() != null) Session.getActiveSession().close();
		FBMain.user = null;
		if (server != null) server.stop();
	}

	@Test
	public void listsUserFirstThenFriendsInLetteredSections() throws Exception {
		File data = FBMainTest.graphData();
		// The user comes first, the friends are unsorted, and one name starts in lower case. This
		// checks both ordering and sectioning.
		Files.write(new File(data, "graph/users.txt").toPath(),
				"100 Ana Lima\n102 Carla Dias\n101 Bruno Costa\n103 beatriz Alves\n".getBytes());
		server = StubServer.start(data);
		FBMainTest.initImageLoader();
		fb = Robolectric.buildActivity(FBMain.class,
				new Intent(RuntimeEnvironment.getApplication(), FBMain.class).putExtra("op", "get")).setup();
		FBMain a = fb.get();
		a.findViewById(FBMain.getID("btLogin")).performClick();
		// Login must have filled FBMain.user before the friends fragment is added.
		FBMainTest.idleUntil(() -> FBMain.user != null);

		FBFriends friends = new FBFriends();
		a.getSupportFragmentManager().beginTransaction().add(FBMain.getID("win"), friends).commit();
		// Running the commit now gives the fragment its list view before loadFriends is called.
		a.getSupportFragmentManager().executePendingTransactions();
		friends.setSelectionChangedListener(new FBFriends.OnSelectionChangedListener() {
			public void onSelectionChanged(String userID, String userName) {
				picked = userID + " " + userName;
			}

			public void onClose() {
			}
		});
		friends.loadFriends();
		ListView list = friends.getListView();
		FBMainTest.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

		// The user's row comes first under "#". Friends are sorted ignoring case, with a header
		// per first letter, so beatriz comes before Bruno under B.
		String[] rows = { "#", "Ana Lima", "B", "beatriz Alves", "Bruno Costa", "C", "Carla Dias" };
		ListAdapter ad = list.getAdapter();
		assertEquals(rows.length, ad.getCount());
		for (int i = 0; i < rows.length; i++) {
			View v = ad.getView(i, null, list);
			// Headers are plain TextViews. Friend rows carry their name in row_name.
			assertEquals(rows[i], v.getClass() == TextView.class ? ((TextView) v).getText().toString() : FBMainTest.text(v, "row_name"));
		}
		// Position 2 is the "B" header, and clicking it must pick no one.
		list.performItemClick(null, 2, 0);
		assertNull(picked);
		list.performItemClick(null, 4, ad.getItemId(4));
		// The listener gets the id and name exactly as listed in users.txt.
		assertEquals("101 Bruno Costa", picked);
	}
}
