/*
 * Moves a User through an Android Parcel. writeToParcel writes the long id, five strings, and then
 * three boolean flags as ints, and CREATOR rebuilds the User by reading the same slots in the same
 * order.
 */
package it.tallarel.android.fenix2.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import paperparcel.internal.StaticAdapters;

final class PaperParcelUser {
  private PaperParcelUser() {}

  @NonNull
  static final Parcelable.Creator<User> CREATOR
      = new Parcelable.Creator<User>() {
    @Override
    public User createFromParcel(Parcel source) {
      long id = source.readLong();
      String name = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String screenName = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String profileImageUrl = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String description = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      String backgroundImage = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      // Each flag is an int written as 1 or 0, and comparing with 1 maps any other value to false.
      // The flags sit in the order verified, follower, followed, so swapping two reads would
      // silently swap their meanings.
      boolean isVerified = source.readInt() == 1;
      boolean isFollower = source.readInt() == 1;
      boolean isFollowed = source.readInt() == 1;
      User data = new User(id, name, screenName, profileImageUrl, description, backgroundImage, isVerified, isFollower, isFollowed);
      return data;
    }

    // This is part of the Parcelable.Creator contract: it returns an array of the requested size
    // whose entries start as null.
    @Override
    public User[] newArray(int size) {
      return new User[size];
    }
  };

  static void writeToParcel(@NonNull User data, @NonNull Parcel dest, int flags) {
    dest.writeLong(data.getId());
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getName(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getScreenName(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getProfileImageUrl(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getDescription(), dest, flags);
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getBackgroundImage(), dest, flags);
    dest.writeInt(data.isVerified() ? 1 : 0);
    dest.writeInt(data.isFollower() ? 1 : 0);
    dest.writeInt(data.isFollowed() ? 1 : 0);
  }
}
