/*
 * Immutable record of one user's like relation, where each constructor derives the boolean flags
 * and LikeType together so they agree.
 */
package com.bravario.android.data.model;

public class UserLike {
    public enum LikeType {
        LIKES_YOU,
        YOU_LIKE,
        YOU_DISLIKE,
        MUTUAL_LIKE
    }

    public final String username;
    public final LikeType type;
    public final String photo;
    public final boolean likesYou;
    public final boolean youLike;
    public final boolean youDislike;
    public final boolean mutualLike;

    /**
     * Always records a dislike: type YOU_DISLIKE, youDislike true, and youLike and mutualLike
     * false, whatever aLikesYou is.
     */
    public UserLike (String aUsername, String aPhoto, boolean aLikesYou) {
        username = aUsername;
        type = LikeType.YOU_DISLIKE;
        photo = aPhoto;
        likesYou = aLikesYou;
        youLike = false;
        youDislike = true;
        mutualLike = false;
    }

    public UserLike (String aUsername, String aPhoto, boolean aLikesYou, boolean aYouLike) {
        username = aUsername;
        photo = aPhoto;
        likesYou = aLikesYou;
        youLike = aYouLike;
        youDislike = false;
        mutualLike = likesYou && youLike;
        // Example: likesYou true and youLike false gives LIKES_YOU, and both true give
        // MUTUAL_LIKE. Both false also fall through to LIKES_YOU.
        type = mutualLike ? LikeType.MUTUAL_LIKE : (youLike ? LikeType.YOU_LIKE : LikeType.LIKES_YOU);
    }
}
