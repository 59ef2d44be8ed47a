package com.zenrodor.fb;

import static org.junit.Assert.*;

import com.belberex.funtastic.model.FbFriend;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * Friend and FbFriend must give the same order for the same keys, so both lists are built from one
 * array and checked against one expected order.
 */
public class FriendOrderTest {

	@Test
	public void friendsSortByKeyIgnoringCase() {
		String[] keys = { "bob", "Carl", "alice", "Anna" };
		ArrayList<Friend> f = new ArrayList<Friend>();
		ArrayList<FbFriend> fb = new ArrayList<FbFriend>();
		for (String k : keys) {
			Friend a = new Friend();
			a.key = k;
			f.add(a);
			FbFriend b = new FbFriend();
			b.key = k;
			fb.add(b);
		}
		Collections.sort(f);
		Collections.sort(fb);
		String[] want = { "alice", "Anna", "bob", "Carl" };
		for (int i = 0; i < want.length; i++) {
			assertEquals(want[i], f.get(i).key);
			assertEquals(want[i], fb.get(i).key);
		}
		Friend x = new Friend(), y = new Friend();
		x.key = "anna";
		y.key = "ANNA";
		// Keys that differ only in case compare as equal, not just sort near each other.
		assertEquals(0, x.compareTo(y));
	}
}
