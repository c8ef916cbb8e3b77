/*
 * Flattens a StatusUpdate into a Parcel and rebuilds it field by field, using PaperParcel type
 * adapters held in static fields. writeToParcel and CREATOR.createFromParcel walk the same five
 * fields in the same order: text, reply target, quoted tweet, attachments and excluded recipients.
 * Parcel data is read by position, so any change on one side must be made the same way on the
 * other.
 */
package it.tallarel.android.fenix2.compose;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import it.tallarel.android.fenix2.data.model.Tweet;
import it.tallarel.android.fenix2.data.model.User;

import java.util.List;

import paperparcel.TypeAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.StaticAdapters;

final class PaperParcelStatusUpdate {
  /**
   * One adapter instance serves both Tweet fields, the reply target and the quoted tweet.
   */
  static final TypeAdapter<Tweet> TWEET_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<List<String>> STRING_LIST_ADAPTER
      = new ListAdapter<>(StaticAdapters.STRING_ADAPTER);

  static final TypeAdapter<User> USER_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  /**
   * This list adapter is built from the single-User adapter above, so each list element is encoded
   * the same way as a lone User. Static fields initialise in textual order, so
   * USER_PARCELABLE_ADAPTER already exists when this line runs.
   */
  static final TypeAdapter<List<User>> USER_LIST_ADAPTER
      = new ListAdapter<>(USER_PARCELABLE_ADAPTER);

  private PaperParcelStatusUpdate() {}

  @NonNull
  static final Parcelable.Creator<StatusUpdate> CREATOR
      = new Parcelable.Creator<StatusUpdate>() {
    @Override
    public StatusUpdate createFromParcel(Parcel source) {
      String text = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      // The two Tweets are read back to back by the same adapter, so swapping these two lines
      // would put the reply data into quotedTweet.
      Tweet inReplyToStatus = TWEET_PARCELABLE_ADAPTER.readFromParcel(source);
      Tweet quotedTweet = TWEET_PARCELABLE_ADAPTER.readFromParcel(source);
      List<String> attachments = STRING_LIST_ADAPTER.readFromParcel(source);
      List<User> excludeRecipients = USER_LIST_ADAPTER.readFromParcel(source);
      StatusUpdate data = new StatusUpdate(text, inReplyToStatus, quotedTweet, attachments, excludeRecipients);
      return data;
    }

    @Override
    public StatusUpdate[] newArray(int size) {
      return new StatusUpdate[size];
    }
  };

  static void writeToParcel(@NonNull StatusUpdate data, @NonNull Parcel dest, int flags) {
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getText(), dest, flags);
    TWEET_PARCELABLE_ADAPTER.writeToParcel(data.getInReplyToStatus(), dest, flags);
    TWEET_PARCELABLE_ADAPTER.writeToParcel(data.getQuotedTweet(), dest, flags);
    STRING_LIST_ADAPTER.writeToParcel(data.getAttachments(), dest, flags);
    USER_LIST_ADAPTER.writeToParcel(data.getExcludeRecipients(), dest, flags);
  }
}
