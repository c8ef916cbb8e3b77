/*
 * Serializes a DirectMessage into an Android Parcel and restores it, pairing each write in
 * writeToParcel with a read at the same position in CREATOR. The enum, user, display-entity and
 * media-entity values go through static PaperParcel adapters. The two entity lists are built from
 * their element adapters and, unlike the other object fields, are wrapped with Utils.writeNullable
 * and Utils.readNullable. Reading in any order other than the write order would misalign every
 * later field.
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
import paperparcel.internal.EnumAdapter;
import paperparcel.internal.ListAdapter;
import paperparcel.internal.ParcelableAdapter;
import paperparcel.internal.StaticAdapters;
import paperparcel.internal.Utils;

final class PaperParcelDirectMessage {
  static final TypeAdapter<DirectMessage.Type> DIRECT_MESSAGE__TYPE_ENUM_ADAPTER
      = new EnumAdapter<>(DirectMessage.Type.class);

  static final TypeAdapter<User> USER_PARCELABLE_ADAPTER = new ParcelableAdapter<>(null);

  static final TypeAdapter<DisplayEntity> DISPLAY_ENTITY_PARCELABLE_ADAPTER
      = new ParcelableAdapter<>(null);

  /**
   * This adapter wraps the element adapter declared just above. Static fields initialise in
   * textual order, so that adapter exists before this one is built.
   */
  static final TypeAdapter<List<DisplayEntity>> DISPLAY_ENTITY_LIST_ADAPTER
      = new ListAdapter<>(DISPLAY_ENTITY_PARCELABLE_ADAPTER);

  static final TypeAdapter<MediaEntity> MEDIA_ENTITY_PARCELABLE_ADAPTER
      = new ParcelableAdapter<>(null);

  static final TypeAdapter<List<MediaEntity>> MEDIA_ENTITY_LIST_ADAPTER
      = new ListAdapter<>(MEDIA_ENTITY_PARCELABLE_ADAPTER);

  private PaperParcelDirectMessage() {}

  @NonNull
  static final Parcelable.Creator<DirectMessage> CREATOR
      = new Parcelable.Creator<DirectMessage>() {
    @Override
    public DirectMessage createFromParcel(Parcel source) {
      long id = source.readLong();
      long accountId = source.readLong();
      String text = StaticAdapters.STRING_ADAPTER.readFromParcel(source);
      Date time = DateAdapter.INSTANCE.readFromParcel(source);
      DirectMessage.Type type = DIRECT_MESSAGE__TYPE_ENUM_ADAPTER.readFromParcel(source);
      User user = USER_PARCELABLE_ADAPTER.readFromParcel(source);
      // Only the two lists use the nullable wrapper. readNullable here must pair with
      // writeNullable in writeToParcel, so each side must use the same wrapped adapter for these
      // slots.
      List<DisplayEntity> displayEntities = Utils.readNullable(source, DISPLAY_ENTITY_LIST_ADAPTER);
      List<MediaEntity> mediaEntities = Utils.readNullable(source, MEDIA_ENTITY_LIST_ADAPTER);
      DirectMessage data = new DirectMessage(id, accountId, text, time, type, user, displayEntities, mediaEntities);
      return data;
    }

    @Override
    public DirectMessage[] newArray(int size) {
      return new DirectMessage[size];
    }
  };

  /**
   * This method must write exactly the eight fields that createFromParcel reads, in the same
   * order: two longs, text, time, type, user, and then the two lists.
   */
  static void writeToParcel(@NonNull DirectMessage data, @NonNull Parcel dest, int flags) {
    dest.writeLong(data.getId());
    dest.writeLong(data.getAccountId());
    StaticAdapters.STRING_ADAPTER.writeToParcel(data.getText(), dest, flags);
    DateAdapter.INSTANCE.writeToParcel(data.getTime(), dest, flags);
    DIRECT_MESSAGE__TYPE_ENUM_ADAPTER.writeToParcel(data.getType(), dest, flags);
    USER_PARCELABLE_ADAPTER.writeToParcel(data.getUser(), dest, flags);
    Utils.writeNullable(data.getDisplayEntities(), dest, flags, DISPLAY_ENTITY_LIST_ADAPTER);
    Utils.writeNullable(data.getMediaEntities(), dest, flags, MEDIA_ENTITY_LIST_ADAPTER);
  }
}
