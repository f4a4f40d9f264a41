/*
 * Carries a likes id string and a comment count across Android parcels.
 */
package io.stefan.tata.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 广播的附加字段
 */
public class PostsExtra implements Parcelable {
	/**
	 * 喜欢的 AVQuery id
	 */
	private String postsLikesId;
	/**
	 * 评论数
	 */
	private int commentCount;

	public String getPostsLikesId() {
		return postsLikesId;
	}

	public void setPostsLikesId(String postsLikesId) {
		this.postsLikesId = postsLikesId;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in createFromParcel, because a Parcel is read back
		// in the order it was written.
		dest.writeString(postsLikesId);
		dest.writeInt(commentCount);
	}

	public static final Parcelable.Creator<PostsExtra> CREATOR = new Parcelable.Creator<PostsExtra>() {
		@Override
		public PostsExtra createFromParcel(Parcel source) {
			// Reads the string first and then the int, the same order as writeToParcel; a null id
			// comes back as null.
			PostsExtra pe = new PostsExtra();
			pe.postsLikesId = source.readString();
			pe.commentCount = source.readInt();
			return pe;
		}

		@Override
		public PostsExtra[] newArray(int size) {
			return new PostsExtra[size];
		}
	};

}
