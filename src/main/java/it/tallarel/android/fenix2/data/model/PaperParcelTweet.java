/*
 * Turns a Tweet into an Android Parcel and back, covering twenty-three fields in one fixed order
 * shared by writeToParcel and CREATOR.createFromParcel. Primitive ids, counts and text offsets go
 * straight to the Parcel. Strings, users, dates, entity lists and a nested quoted Tweet go through
 * static PaperParcel adapters or the app's DateAdapter. Optional ids, the retweet time and the
 * entity lists are written with Utils.writeNullable and read with Utils.readNullable. Because the
 * Parcel is read by position, adding, removing or reordering a field needs the same edit on both
 * sides.
 */
package it.tallarel.android.fenix2.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import it.tallarel.android.fenix2.tweet.entities.display.DisplayEntity;
import it.tallarel.android.fenix2.tweet.entities.media.MediaEntity;
import it.tallarel.android.fenix2.util.DateAdapter;

import java.util.Date;
import java.util.List;

import paperparcel.TypeAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.StaticAdapters;
import paperparcel.internal.Utils;

final class PaperParcelTweet {
  static final TypeAdapter<User> USER_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<DisplayEntity> DISPLAY_ENTITY_PARCELABLE_ADAPTER
      = new ParcelableAdapter<>(null);

  static final TypeAdapter<List<DisplayEntity>> DISPLAY_ENTITY_LIST_ADAPTER
      = new ListAdapter<>(DISPLAY_ENTITY_PARCELABLE_ADAPTER);

  static final TypeAdapter<MediaEntity> MEDIA_ENTITY_PARCELABLE_ADAPTER
      = new ParcelableAdapter<>(null);

  static final TypeAdapter<List<MediaEntity>> MEDIA_ENTITY_LIST_ADAPTER
      = new ListAdapter<>(MEDIA_ENTITY_PARCELABLE_ADAPTER);

  /**
   * This adapter handles the quoted tweet, so a Tweet can contain another Tweet that is in turn
   * parcelled through this adapter.
   */
  static final TypeAdapter<Tweet> TWEET_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  private PaperParcelTweet() {}

  @NonNull
  static final Parcelable.Creator<Tweet> CREATOR
      = new Parcelable.Creator<Tweet>() {
    @Override
    public Tweet createFromParcel(Parcel source) {
      long id = source.readLong();
      long accountId = source.readLong();
      User user = USER_PARCELABLE_ADAPTER.readFromParcel(source);
      String text = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      Date time = DateAdapter.INSTANCE.readFromParcel(source);
      // The local is named source_ because the Parcel parameter is already called source, and Java
      // does not let a local variable share a parameter's name.
      String source_ = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      // Flags are stored as ints, 1 for true and 0 for false, and anything other than 1 decodes as
      // false.
      boolean isFavoritedByMe = source.readInt() == 1;
      boolean isRetweetedByMe = source.readInt() == 1;
      // This boxed Long is read through the nullable wrapper, matching writeNullable with
      // LONG_ADAPTER in writeToParcel. The same pairing holds for inReplyToUserId, originalId and
      // quotedTweetId.
      Long inReplyToStatusId = Utils.readNullable(source, StaticAdapters.LONG_ADAPTER);
      String inReplyToScreenName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      Long inReplyToUserId = Utils.readNullable(source, StaticAdapters.LONG_ADAPTER);
      boolean isRetweet = source.readInt() == 1;
      User retweeter = USER_PARCELABLE_ADAPTER.readFromParcel(source);
      // Unlike time above, which uses DateAdapter directly, retweetTime is wrapped as nullable,
      // and each slot must keep the same choice on both sides.
      Date retweetTime = Utils.readNullable(source, DateAdapter.INSTANCE);
      Long originalId = Utils.readNullable(source, StaticAdapters.LONG_ADAPTER);
      int favoriteCount = source.readInt();
      int retweetCount = source.readInt();
      List<DisplayEntity> displayEntities = Utils.readNullable(source, DISPLAY_ENTITY_LIST_ADAPTER);
      List<MediaEntity> mediaEntities = Utils.readNullable(source, MEDIA_ENTITY_LIST_ADAPTER);
      Long quotedTweetId = Utils.readNullable(source, StaticAdapters.LONG_ADAPTER);
      Tweet quoteTweet = TWEET_PARCELABLE_ADAPTER.readFromParcel(source);
      // The display range is two plain ints, start then end. writeToParcel emits them last, so
      // they are also read last.
      int displayTextStart = source.readInt();
      int displayTextEnd = source.readInt();
      Tweet data = new Tweet(id, accountId, user, text, time, source_, isFavoritedByMe, isRetweetedByMe, inReplyToStatusId, inReplyToScreenName, inReplyToUserId, isRetweet, retweeter, retweetTime, originalId, favoriteCount, retweetCount, displayEntities, mediaEntities, quotedTweetId, quoteTweet, displayTextStart, displayTextEnd);
      return data;
    }

    @Override
    public Tweet[] newArray(int size) {
      return new Tweet[size];
    }
  };

  /**
   * Each write here pairs with the read at the same position in createFromParcel.
   */
  static void writeToParcel(@NonNull Tweet data, @NonNull Parcel dest, int flags) {
    dest.writeLong(data.getId());
    dest.writeLong(data.getAccountId());
    USER_PARCELABLE_ADAPTER.writeToParcel(data.getUser(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getText(), dest, flags);
    DateAdapter.INSTANCE.writeToParcel(data.getTime(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getSource(), dest, flags);
    dest.writeInt(data.isFavoritedByMe() ? 1 : 0);
    dest.writeInt(data.isRetweetedByMe() ? 1 : 0);
    Utils.writeNullable(data.getInReplyToStatusId(), dest, flags, StaticAdapters.LONG_ADAPTER);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getInReplyToScreenName(), dest, flags);
    Utils.writeNullable(data.getInReplyToUserId(), dest, flags, StaticAdapters.LONG_ADAPTER);
    dest.writeInt(data.isRetweet() ? 1 : 0);
    USER_PARCELABLE_ADAPTER.writeToParcel(data.getRetweeter(), dest, flags);
    Utils.writeNullable(data.getRetweetTime(), dest, flags, DateAdapter.INSTANCE);
    Utils.writeNullable(data.getOriginalId(), dest, flags, StaticAdapters.LONG_ADAPTER);
    dest.writeInt(data.getFavoriteCount());
    dest.writeInt(data.getRetweetCount());
    Utils.writeNullable(data.getDisplayEntities(), dest, flags, DISPLAY_ENTITY_LIST_ADAPTER);
    Utils.writeNullable(data.getMediaEntities(), dest, flags, MEDIA_ENTITY_LIST_ADAPTER);
    Utils.writeNullable(data.getQuotedTweetId(), dest, flags, StaticAdapters.LONG_ADAPTER);
    TWEET_PARCELABLE_ADAPTER.writeToParcel(data.getQuoteTweet(), dest, flags);
    dest.writeInt(data.getDisplayTextStart());
    dest.writeInt(data.getDisplayTextEnd());
  }
}
