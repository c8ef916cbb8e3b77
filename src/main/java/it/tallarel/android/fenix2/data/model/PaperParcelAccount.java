/*
 * Writes an Account into an Android Parcel and reads it back using a fixed sequence of twelve
 * fields. The sequence is the long id, six strings, a verified flag, the join date, and then three
 * more strings. writeToParcel and CREATOR.createFromParcel must list the fields in the same order
 * with matching adapters, because Parcel data carries no field names and is read by position.
 */
package it.tallarel.android.fenix2.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import it.tallarel.android.fenix2.util.DateAdapter;

import java.util.Date;

import paperparcel.internal.StaticAdapters;

final class PaperParcelAccount {
  private PaperParcelAccount() {}

  @NonNull
  static final Parcelable.Creator<Account> CREATOR
      = new Parcelable.Creator<Account>() {
    @Override
    public Account createFromParcel(Parcel source) {
      long id = source.readLong();
      String name = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String screenName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String profileImageUrl = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String backgroundUrl = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String accessToken = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String accessTokenSecret = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      // The flag travels as an int. writeToParcel stores 1 for true and 0 for false, and any value
      // other than 1 reads back as false.
      boolean isVerified = source.readInt() == 1;
      // The date goes through the app's DateAdapter rather than a raw Parcel call, so the read and
      // the write of this slot must both use DateAdapter.INSTANCE.
      Date joined = DateAdapter.INSTANCE.readFromParcel(source);
      String description = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String location = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String website = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      Account data = new Account(id, name, screenName, profileImageUrl, backgroundUrl, accessToken, accessTokenSecret, isVerified, joined, description, location, website);
      return data;
    }

    @Override
    public Account[] newArray(int size) {
      return new Account[size];
    }
  };

  /**
   * Each write appends to dest in the order that createFromParcel consumes.
   */
  static void writeToParcel(@NonNull Account data, @NonNull Parcel dest, int flags) {
    dest.writeLong(data.getId());
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getName(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getScreenName(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getProfileImageUrl(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getBackgroundUrl(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getAccessToken(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getAccessTokenSecret(), dest, flags);
    // This is the int-coded counterpart of the flag read in createFromParcel.
    dest.writeInt(data.isVerified() ? 1 : 0);
    DateAdapter.INSTANCE.writeToParcel(data.getJoined(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getDescription(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getLocation(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getWebsite(), dest, flags);
  }
}
