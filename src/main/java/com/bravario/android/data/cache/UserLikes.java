/*
 * Indexes a user's like relations by lower-cased username and, in insertion order, by relation
 * type. add keeps a single entry per username, moving a replaced entry out of its old type set
 * before filing the new one. getLikes hands out copies, so callers cannot change the internal
 * sets. fromCursor folds consecutive cursor rows that share a username into one UserLike before
 * adding it.
 */
package com.bravario.android.data.cache;

import android.database.Cursor;

import com.bravario.android.data.model.UserLike;
import com.bravario.android.util.AppLog;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class UserLikes
{
	protected final LinkedHashMap<String, UserLike> byUsername;
	protected final LinkedHashSet<UserLike> likesYou;
	protected final LinkedHashSet<UserLike> youLike;
	protected final LinkedHashSet<UserLike> youDislike;
	protected final LinkedHashSet<UserLike> mutualLike;

	public UserLikes()
	{
		this(0);
	}

	private UserLikes(int expectedCount)
	{
		byUsername = new LinkedHashMap<>(expectedCount);
		// Each type set is sized at a quarter of the expected total; for example, 40 rows give a
		// capacity of 10 per set.
		likesYou = new LinkedHashSet<>(expectedCount / 4);
		youLike = new LinkedHashSet<>(expectedCount / 4);
		youDislike = new LinkedHashSet<>(expectedCount / 4);
		mutualLike = new LinkedHashSet<>(expectedCount / 4);
	}

	/**
	 * Copies each collection, so later adds to one instance do not show in the other, though both
	 * share the same UserLike objects.
	 */
	public UserLikes(final UserLikes other)
	{
		byUsername = new LinkedHashMap<>(other.byUsername);
		likesYou = new LinkedHashSet<>(other.likesYou);
		youLike = new LinkedHashSet<>(other.youLike);
		youDislike = new LinkedHashSet<>(other.youDislike);
		mutualLike = new LinkedHashSet<>(other.mutualLike);
	}

	public final UserLike getByUsername(String username)
	{
		// Lookup ignores case, and an unknown or null name yields a fresh UserLike with false
		// flags instead of null.
		UserLike result = username == null ? null : byUsername.get(username.toLowerCase());
		if (result == null) {
			return new UserLike(username, null, false, false);
		}
		return result;
	}

	public final Collection<UserLike> getLikes(UserLike.LikeType type)
	{
		switch (type)
		{
			case LIKES_YOU:
				return new LinkedHashSet<>(likesYou);
			case YOU_LIKE:
				return new LinkedHashSet<>(youLike);
			case YOU_DISLIKE:
				return new LinkedHashSet<>(youDislike);
			case MUTUAL_LIKE:
				return new LinkedHashSet<>(mutualLike);
			default:
			throw new UnsupportedOperationException("Unknown type " + type);
		}
	}

	public final void add(UserLike info)
	{
		// Keys are lower-cased, so adding "Alice" replaces an earlier "alice".
		UserLike previous = byUsername.put(info.username.toLowerCase(), info);
		if (previous != null) {
			// The replaced entry is taken out of the set its own type points to, so one username
			// never sits in two type sets.
			remove(previous);
		}
		switch (info.type)
		{
			case LIKES_YOU:
				likesYou.add(info);
				break;
			case YOU_LIKE:
				youLike.add(info);
				break;
			case YOU_DISLIKE:
				youDislike.add(info);
				break;
			case MUTUAL_LIKE:
				mutualLike.add(info);
				break;
			default:
				break;
		}
	}

	private void remove(final UserLike info)
	{
		switch (info.type)
		{
			case LIKES_YOU:
				likesYou.remove(info);
				break;
			case YOU_LIKE:
				youLike.remove(info);
				break;
			case YOU_DISLIKE:
				youDislike.remove(info);
				break;
			case MUTUAL_LIKE:
				mutualLike.remove(info);
				break;
			default:
				break;
		}
	}

	public final int size()
	{
		return byUsername.size();
	}


	private static final String TAG = "SAM" + UserLikes.class.getSimpleName();

	public static UserLikes fromCursor(Cursor cursor)
	{
		// Set capacities come from the cursor's row count, and an empty cursor gives empty
		// collections.
		UserLikes likes = new UserLikes(cursor.getCount());
		if (!cursor.moveToFirst()) {
			return likes;
		}
		final int columnIndexUsername = cursor.getColumnIndex("username");
		final int columnIndexType = cursor.getColumnIndex("type");
		final int columnIndexPhotoUrl = cursor.getColumnIndex("photoUrl");

		String previousUsername = null;
		String previousPhotoUrl = null;
		boolean likesYou = false;
		boolean youLike = false;
		boolean youDislike = false;

		do
		{
			String curUsername = cursor.getString(columnIndexUsername);
			String curPhotoUrl = cursor.getString(columnIndexPhotoUrl);
			String type = cursor.getString(columnIndexType);
			// Grouping compares names exactly and relies on a user's rows being adjacent. If they
			// are not adjacent, or differ only in case, the later add replaces the earlier entry.
			if (curUsername.equals(previousUsername) == false) {

				if (previousUsername != null) {
					// store the collected like of the previous user
					if (youDislike) {
						// A dislike takes precedence, using the three-argument constructor, which
						// receives likesYou but no youLike flag.
						likes.add(new UserLike(previousUsername, previousPhotoUrl, likesYou));
					} else {
						likes.add(new UserLike(previousUsername, previousPhotoUrl, likesYou, youLike));
					}
				}
				// start collecting the next user
				previousUsername = curUsername;
				previousPhotoUrl = curPhotoUrl;
				likesYou = youLike = youDislike = false;
			}

			// Flags build up across a user's rows; for example, alice/likesyou followed by
			// alice/youlikes leaves both likesYou and youLike true for a single add.
			switch (type)
			{
				case "likesyou":
					likesYou = true;
					break;
				case "mutuallikes":
					likesYou = true;
					youLike = true;
					break;
				case "youdislikes":
					youDislike = true;
					break;
				case "youlikes":
					youLike = true;
					break;
				default:
				AppLog.logInfo(TAG, "Like type not handled: " + type);
			}

			// The last row has no following user to trigger the flush above, so the pending user
			// is stored here after its final type has been applied.
			if (cursor.isLast() && previousUsername != null) {
				// store the collected like of the last user
				if (youDislike) {
					likes.add(new UserLike(previousUsername, previousPhotoUrl, likesYou));
				} else {
					likes.add(new UserLike(previousUsername, previousPhotoUrl, likesYou, youLike));
				}
			}

		} while (cursor.moveToNext());

		return likes;
	}
}
